/*
 * Answers requests sent to the "installation-info" event-bus address. A "GET" method header reads
 * the installation info from the agent APIs found through GppClientRegistry; if that lookup or
 * call fails, it falls back to the local repository and marks the reply readonly. Any other method
 * checks the external credentials, stores the unit in the installation info, triggers a
 * subscription refresh and, for one client type, registers a WMS printing station. Exceptions
 * reach consume, which fails the message.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.UnitIdentification;
import br.com.ixvarix.printerproxy.custom.clients.GaceClient;
import br.com.ixvarix.printerproxy.integration.WmsOperationClient;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.printerproxy.user.printing.RemotePrintingService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recurso de negócio. Requisições de todas as operações específicas sobre este
 * recurso, via barramento, são feitas aqui.
 * <p>
 * Essas operações são executadas no agente, exceto quando o acesso é READ-ONLY
 * (o agente não pode ser contatado).
 */
public class UInstallationResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UInstallationResourceVert.class);

	public void start(Promise<Void> startFuture) throws Exception {

		vertx.eventBus().<JsonObject> consumer("installation-info", msg -> {
			consume(msg);
		});

		// Registering the consumer is all the start needs, so the promise completes right away.
		startFuture.complete();
	}

	private void consume(Message<?> m) {
		String method = null;
		try {
			method = m.headers().get("method");
			// Only an exact "GET" header reads the data; a missing header (null) or any other
			// value, such as "POST", goes to save.
			if (HttpMethod.GET.name().equals(method)) {
				get(m);
			} else {
				save(m);
			}
		} catch (Exception e) {
			logger.error("Erro {} installation-info", method, e);
			// The failure uses code -1 and the text from VertxExceptions.handle; the UI server's
			// delegate turns that text into the "reason" of a success:false reply.
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}

	/**
	 * Mensagem 'save' no tópico 'installation-info'.
	 *
	 * @param m
	 */
	private void save(Message<?> m) {
		logger.debug("SaveInstallationInfo (Unit)");
		try {

			// The body must be a JsonObject; otherwise the ClassCastException is caught by
			// consume.
			JsonObject entity = (JsonObject) m.body();
			UnitIdentification unit = entity.mapTo(UnitIdentification.class);

			InstallationResourceApi api = GppClientRegistry.instance().lookup("InstallationResourceApi");

			ClientResourceApi clientApi = GppClientRegistry.instance().lookup("ClientResourceApi");

			InstallationInfo info = api.info();
			// A new info gets a random install id here, but it is only stored after the credential
			// check succeeds.
			if (info == null) {
				info = new InstallationInfo();
				info.setInstallId(UUID.randomUUID().toString());
			}
			String userLogin = unit.getExternalUserLogin();
			String userPassword = unit.getExternalUserPassword();
			JsonObject result = new JsonObject(clientApi.checkCredentials(null, unit.getExternalId(), userLogin, userPassword));
			// The credential result must carry a boolean "success"; a false value is replied as-is
			// and nothing is saved.
			if (!result.getBoolean("success")) {
				// Falhou login
				// Reply com success:false...
				m.reply(JsonObject.mapFrom(result));
				logger.debug("Selecionada mensagem: {}", result);
				return;
			}
			// result: success, tenantId, client, userKey

			info.setTenantId(result.getString("tenantId"));
			// The password is blanked before the unit is stored. The local userPassword still
			// holds it for the WMS registration below.
			unit.setExternalUserPassword("");
			info.setUnit(unit);
			api.save(info);

			// Dispara atualização da subscription do serviço remoto de estação de
			// impressão...
			vertx.executeBlocking(() -> {
				RemotePrintingService.getInstance().refreshSubscription();
				return null;
			}, false);

			// The WMS registration runs only when the client is GaceClient and a userKey is
			// present. A response whose type is not "OK" replaces the credential result.
			if (result.getString("client").equals(GaceClient.class.getName()) && Strings.isNotBlank(result.getString("userKey"))) {
				JsonObject registerWmsResponse = WmsOperationClient.registrarEstacaoImpressao(result.getString("tenantId"), unit.getExternalId(), result.getString("userKey"), userLogin, userPassword);
				if (!"OK".equals(registerWmsResponse.getString("type"))) {
					m.reply(registerWmsResponse);
					return;
				}
			}
			m.reply(result);

		} catch (RemoteException e) {
			// This is rethrown as GppUserException so that consume fails the message.
			throw new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e);
		}
	}

	private void get(Message<?> m) throws Exception {
		logger.debug("GetInstallationInfo");
		try {
			InstallationResourceApi api = GppClientRegistry.instance().lookup("InstallationResourceApi");

			InstallationInfo info = api.info();
			if (info == null) {
				info = new InstallationInfo();
				info.setInstallId(UUID.randomUUID().toString());
				// Unlike save, get stores the fresh info at once, so later reads see the same
				// install id.
				api.save(info);
			}
			if (info.getUnit() != null) {
				// The external login is nulled so the reply does not carry it.
				info.getUnit().setExternalUserLogin(null);
			}
			JsonObject json = JsonObject.mapFrom(info);
			json.put("isLicenseValid", true);
			logger.debug("InstallationInfo, from user folder: {}", json);
			m.reply(new JsonObject().put("success", true).put("content", json));
		} catch (GppUserException | RemoteException e) {

			// Entra em modo READ-ONLY (o agente não pode ser contatado)
			// e consegue retornar os dados do arquivo 'whoami.dat'

			logger.error("Erro ao recuperar InstallationInfo via gpp-agent. Vou retornar os dados em modo READ-ONLY.", new GppUserException(UserError.RMI_REMOTE_EXCEPTION, e));
			try {
				InstallationInfo info = new InstallationInfoRepository().info();
				if (info == null) {
					logger.warn("Não encontrei o arquivo 'whoami.dat'. Retorno conteúdo default.");
					info = new InstallationInfo();
				}
				JsonObject json = JsonObject.mapFrom(info);
				json.put("isLicenseValid", true);
				// The readonly flag tells the UI that the data came from the local file and not
				// from the agent.
				json.put("readonly", true);
				logger.debug("InstallationInfo, from whoami.dat: {}", json);
				m.reply(new JsonObject().put("success", true).put("content", json));
			} catch (Exception e2) {
				// Rethrowing lets consume fail the message with the error text.
				throw e2;
			}
		}

	}
}
