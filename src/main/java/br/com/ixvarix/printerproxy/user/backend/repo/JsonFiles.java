/*
 * Reads and writes whole JSON objects as UTF-8 text files under GppUtils.APP_WORK_DIR, for the
 * repositories in this package. read reports "nothing there" as null, both for an absent file and
 * for any read or parse failure, logging a warning only in the failure case. write replaces the
 * file's content and rethrows I/O failures as RemoteException, so callers of the resource APIs see
 * one error type.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arquivos JSON dos repositórios, no diretório de trabalho do usuário.
 */
final class JsonFiles {

	private static final Logger logger = LoggerFactory.getLogger(JsonFiles.class);

	private JsonFiles() {
	}

	/** Conteúdo do arquivo; null se ele não existe ou não pôde ser lido. */
	static JsonObject read(String name) {
		Path p = Paths.get(GppUtils.APP_WORK_DIR, name);
		// A path that is missing or is a directory returns null without a log line, the same
		// result as "never saved".
		if (!Files.isRegularFile(p)) {
			return null;
		}
		try {
			return new JsonObject(Files.readString(p, StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.warn("Não consegui ler {}: {}", p, e.getMessage());
			return null;
		}
	}

	static void write(String name, JsonObject content) throws RemoteException {
		Path p = Paths.get(GppUtils.APP_WORK_DIR, name);
		try {
			// writeString with no open options creates or truncates the file, so each call
			// rewrites the whole document.
			Files.writeString(p, content.encodePrettily(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RemoteException("Não consegui gravar " + p, e);
		}
	}
}
