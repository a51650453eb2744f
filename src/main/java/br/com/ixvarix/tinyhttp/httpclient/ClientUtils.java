package br.com.ixvarix.tinyhttp.httpclient;

public class ClientUtils {

    /**
     * Verifica se o código http informado é um erro ou não.
     * Isto é, qualquer código http que comece com 4 ou 5.
     *
     * @param statusCode o código http
     * @return true, caso seja um código http de erro; falso, caso contrário
     */
    public static boolean isErrorCode(int statusCode) {
        // Integer division keeps the hundreds digit: 404 / 100 = 4 and 503 / 100 = 5, so 400 to
        // 599 count as errors.
        int leftHttpdigit = statusCode / 100;
        if (leftHttpdigit == 4 || leftHttpdigit == 5) {
            return true;
        }
        return false;
    }
}
