package br.com.ixvarix.mqtt.client;

import com.obadaro.jinah.common.util.Strings;

import java.util.Optional;

/**
 *  Obtencao de System Properties e Environment Parameters
 *  <br>
 *  Qualquer valor vazio ou nulo eh interpretado como valor inexistente.
 *  <br>
 *  Ordem de pesquisa por 'name':
 *  <ul>
 *  <li>System Properties</li>
 *  <li>Environment Properties</li>
 *  </ul>
 */
public class SysEnvParams {

	/** private contructor */
	private SysEnvParams() {
	}

	/**
	 * Obtem a propriedade na ordem de prioridade enumerada abaixo:
	 * <ul>
	 *		<li>systemProperties(name)</li>
	 * 		<li>systemProperties(name.toUpperCase())</li>
	 * 		<li>envProperties(name.toUpperCase())</li>
	 * 		<li>envProperties(name)</li>
	 * </ul>
	 *
	 * WARNING: Propriedades informadas VAZIAS sao interpretadas como propriedades
	 * 			inexistentes
	 * WARNING: O nome original tem preferencia perante a variacao toUpperCase
	 *          nas system properties; nas environment variables a variacao
	 *          toUpperCase tem preferencia
	 *
	 * @throws IllegalStateException
	 *             se a propriedade nao existir
	 *
	 * @see {@link System#getProperty(String)}
	 * @see {@link System#getenv(String)}
	 *
	 * @param name
	 * 		nome da propriedade
	 * 		
	 * @return String, nunca nulo
	 */
	public static String get(final String name) {
		// Optional.get cannot fail here, because the non-optional lookup already throws when the
		// value is blank.
		return get(name, false).get();
	}

	/**
	 * Obtem a propriedade na ordem de prioridade enumerada abaixo:
	 * <ul>
	 *		<li>systemProperties(name)</li>
	 * 		<li>systemProperties(name.toUpperCase())</li>
	 * 		<li>envProperties(name.toUpperCase())</li>
	 * 		<li>envProperties(name)</li>
	 * </ul>
	 *
	 * @throws IllegalStateException
	 *             se a propriedade nao existir e OPCIONAL for false
	 *
	 * @see {@link System#getProperty(String)}
	 * @see {@link System#getenv(String)}
	 *
	 * @param name
	 * 		nome da propriedade
	 * @param optional
	 * 		quando true
	 *            e a propriedade nao tiver sido informada
	 *            retorna Optional vazio
	 *
	 * @return Optional<String>, nunca null
	 */
	public static Optional<String> get(final String name, boolean optional) {
	
		// For example, with name "gti_x" the order is property "gti_x", property "GTI_X", env
		// "GTI_X", then env "gti_x". A blank value at any step moves on to the next one.
		final String sysName = name.toUpperCase();
		
		String value;
		/*
		 * - properties
		 */
		// propriedade original
		value = System.getProperty(name);

		// se nao tiver preenchida faz a variacao
		// toupercase
		if (Strings.isBlank(value)) {
			value = System.getProperty(sysName);

			// se nao tiver preenchida pesquisa
			// no enviroment variables
			if (Strings.isBlank(value)) {
				// uppercase
				value = System.getenv(sysName);
				
				// faz pesquisa no original
				if (Strings.isBlank(value)) {
					value = System.getenv(name);
				}
			}
		}
		
		// This throws only for a required name whose final value is blank.
		if( !(optional || Strings.isNotBlank(value)) ) {
			throw new IllegalStateException(String.format("%s configuration not found in environment properties or system properties", name));
		}

		// A value that is present but blank counts as missing and yields an empty Optional.
		return Optional.ofNullable(Strings.isBlank(value) ? null : value);
	}
	
	/**
	 * Obtem a propriedade opcional convertida para inteiro
	 * 
	 * @param name
	 * @return Optional.empty or Int value
	 */
	public static Optional<Integer> getInt(final String name) {
		final String value = get(name, true).orElse(null);
		if( value != null ) {
			// The value is not trimmed, so " 5" or any non-numeric text throws
			// NumberFormatException.
			return Optional.of(Integer.valueOf(value));
		}
		else {
			return Optional.empty();
		}
	}

}
