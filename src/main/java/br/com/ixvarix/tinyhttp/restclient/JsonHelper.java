package br.com.ixvarix.tinyhttp.restclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonHelper {
    private Gson gson;

    public JsonHelper() {
        // serializeNulls writes null fields as explicit JSON nulls instead of leaving them out.
        gson = new GsonBuilder().serializeNulls()
                .create();
    }

    public JsonHelper(Gson gson) {
        this.gson = gson;
    }

    /**
     * Retorna da entidade o tipo informado.
     *
     * @param entity o objeto
     * @param clazz  o tipo da classe
     * @return o json reduzido ao tipo informado
     */
    public <T> T fromJson(Object entity, Class<T> clazz) {
        if (entity == null) {
            return null;
        }
        // The entity must be a String; any other type fails this cast.
        return gson.fromJson((String) entity, clazz);
    }

    /**
     * Converte um objeto para STRING conforme o checamento prévio.
     *
     * @param entity o objeto
     * @return a String do json
     */
    public String toJson(Object entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof String) {
            // A String is taken as finished JSON and is not quoted again.
            return (String) entity;
        }
        return gson.toJson(entity);
    }
}
