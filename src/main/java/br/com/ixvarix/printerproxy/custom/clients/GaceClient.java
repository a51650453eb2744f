/*
 * Authenticates a user against Gace and turns the outcome into a JSON reply built on the base
 * Client messages. The static block configures Gace once at class load and only logs a failure, so
 * a broken setup surfaces later as checkCredentials replies. A successful login stores the user's
 * ecokey as tenantId, so getTenantId reflects the last successful check on this instance.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;
import br.com.ixvarix.printerproxy.utils.ExceptionUtils;
import br.com.gradeti.gace.client.Gace;
import br.com.gradeti.gace.client.GaceConfig;
import br.com.gradeti.gace.client.entity.AuthcResult;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(1)
public class GaceClient extends Client {
	private static final Logger logger = LoggerFactory.getLogger(GaceClient.class);
	private static final String GRADETI_GACE_URL = "GRADETI_GACE_URL";
	private String tenantId, tenantName;

	static {
		// Catching here keeps a configuration failure from aborting class initialization.
		try {
			logger.info("GACE using '{}'", System.getProperty(GRADETI_GACE_URL));
			new GaceConfig().config();
			logger.info("GACE configurado");
		} catch (Exception e) {
			logger.error("Problema em registrar o Aplicativo no Gace Config.", e);
		}
	}

	/**
	 * Retorna o tenantId gace (ecokey do usuário após autenticar).
	 */
	@Override
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * Retorna o nome do tenant gace.
	 */
	@Override
	public String getTenantName() {
		return tenantName;
	}

	public GaceClient() {
		super();
	}

	public GaceClient(String tenantId) {
		this();
		this.tenantId = tenantId;
	}

	@Override
	public JsonObject checkCredentials(String stationName, String userLogin, String userPassword) {
		AuthcResult auth = null;
		try {
			// When registration fails no login is attempted and control falls through to the
			// unknown-error reply.
			if (!Gace.ensureClientIsRegistered()) {
				logger.debug("O Cliente GACE não está registrado");
			} else {
				logger.debug("Iniciando autenticação gace com usuário '{}' e estação '{}' com tenantId '{}'", userLogin, stationName, getTenantId());
				auth = Gace.client().authenticate(userLogin, userPassword.toCharArray(), GppConstants.APP_CODIGO, stationName);
				if (auth.getStatus().equals(AuthcResult.AuthcStatus.OK)) {
					logger.debug("Autenticado no gace usuário '{}' com tenantId '{}'", userLogin, auth.getUserProfile().getUserId().getEcokey());
					// Overwrites any tenantId passed to the constructor with the authenticated
					// user's ecokey.
					tenantId = auth.getUserProfile().getUserId().getEcokey();
					return defaultSuccessMessage(auth);
				} else if (auth.getStatus().equals(AuthcResult.AuthcStatus.ERROR)) {
					// user not found or "wrong" password
					return defaultInvalidUserNameMessage();
				} else if (auth.getStatus().equals(AuthcResult.AuthcStatus.BLOCKED)) {
					return badStatusUserMessage("blocked user");
				} else if (auth.getStatus().equals(AuthcResult.AuthcStatus.INACTIVE)) {
					return badStatusUserMessage("inactive user");
				} else if (auth.getStatus().equals(AuthcResult.AuthcStatus.EXPIRED)) {
					return badStatusUserMessage("expired password");
				}
			}
		} catch (Throwable e) {
			logger.error("Falha: {}", e.getMessage(), e);
			ExceptionUtils.logarErroDesconhecidoConexaoServidor(logger, System.getProperty(GRADETI_GACE_URL), "autenticar no Gace", e);
			return defaultUnavailableServerMessage(System.getProperty(GRADETI_GACE_URL));
		}
		// Reached when the client is unregistered or the status matches none of the five handled
		// ones.
		return defaultUnknownErrorMessage();
	}

	private JsonObject defaultSuccessMessage(AuthcResult auth) {
		JsonObject o = super.defaultSuccessMessage();
		// Adds the implementing class name and the user's userKey to the base success reply.
		o.put("client", getClass().getName());
		o.put("userKey", auth.getUserProfile().getUserId().getUserkey());
		return o;
	}

	private JsonObject badStatusUserMessage(String badStatus) {
		// Builds a custom error with priority -1, e.g. reason "Problem logging in: blocked user.".
		return customErrorMessage(new JsonObject().put(REASON, "Problem logging in: " + badStatus + ".").put(PRIORITY, -1));
	}
}
