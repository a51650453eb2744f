package br.com.ixvarix.printerproxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Resolve o diretório de trabalho e migra os dados da 5.x
 * ({@code ~/.ixvarix/gti-printer-proxy[_dev]}) para o novo caminho
 * ({@code ~/.letweinnovation/gti-printer-proxy}).
 * <p>
 * Regras: 1) se o destino já existe, não copia (a pasta nova vence); 2) as pastas antigas são apagadas
 * best-effort, e o que não pôde ser apagado é tentado de novo na próxima execução; 3) ambiente DEV não
 * migra.
 */
public final class WorkDirMigration {

	/** Base do novo diretório de trabalho. */
	static final String BASE = ".letweinnovation";
	/** Nome do diretório de trabalho em produção. */
	static final String PROD = "gti-printer-proxy";
	/** Nome do diretório de trabalho em desenvolvimento. */
	static final String DEV = PROD + "_dev";
	/** Base onde esta migração procura os dados antigos (5.x). */
	static final String OLD_BASE = ".ixvarix";

	/** Recado da última resolução (migração/erro). */
	private static volatile String lastNote;

	private WorkDirMigration() {
	}

	/**
	 * Resolve o diretório de trabalho a partir de {@code user.home}. Dev não migra (usa o novo direto).
	 * Em produção migra os dados antigos (se existirem) e devolve o path novo. Best-effort: uma falha na
	 * migração só é registrada em {@link #lastNote()}, nunca propagada.
	 */
	public static Path workDir(String userHome) {
		Path home = Paths.get(userHome);
		// Returns before migrate, so old data is never touched in DEV.
		if (GppConstants.isDevEvn()) {
			return home.resolve(BASE).resolve(DEV);
		}
		try {
			String note = migrate(home);
			if (note != null) {
				lastNote = note;
				System.out.println(note);
			}
		} catch (Exception e) {
			lastNote = "Não foi possível trazer os dados da 5.x de " + home.resolve(OLD_BASE) + ": " + e;
			System.out.println(lastNote);
		}
		// Returned even when migration failed; the old folders stay under OLD_BASE and are tried
		// again on the next start.
		return home.resolve(BASE).resolve(PROD);
	}

	/**
	 * Recado da última {@link #workDir} (migração feita ou erro), ou {@code null} se nada houve.
	 */
	public static String lastNote() {
		return lastNote;
	}

	/**
	 * Migração idempotente. Devolve um recado de texto para o chamador, ou {@code null} se nada aconteceu.
	 */
	static String migrate(Path home) throws IOException {
		Path oldBase = home.resolve(OLD_BASE);

		// Dados antigos existentes (dev-antiga e/ou prod-antiga).
		List<Path> olds = new ArrayList<>();
		// DEV is listed first, which decides the source when both old folders have data/.
		for (String name : new String[] { DEV, PROD }) {
			if (Files.isDirectory(oldBase.resolve(name))) {
				olds.add(oldBase.resolve(name));
			}
		}
		if (olds.isEmpty()) {
			return null; // nada a migrar
		}

		Path base = home.resolve(BASE);
		Files.createDirectories(base);
		// The exclusive lock serializes concurrent starts; olds was built before the lock, so
		// entries may already be gone, hence the exists checks below.
		try (FileChannel ch = FileChannel.open(base.resolve(".migracao.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = ch.lock()) {

			Path target = base.resolve(PROD);

			// Passo 1 — se o destino já existe, nunca sobrescreve; senão move a pasta antiga que tem data/.
			String note = null;
			if (!Files.exists(target)) {
				// First folder holding data/ wins; if none has it, the first one found is used.
				Path source = olds.stream().filter(p -> Files.isDirectory(p.resolve("data"))).findFirst().orElse(olds.get(0));
				moveOrCopy(source, target);
				note = "Dados da versão anterior movidos de " + source + " para " + target + ".";
			}

			// Passo 2 — best-effort: apaga cada pasta antiga que ainda existe.
			List<String> left = new ArrayList<>();
			for (Path old : olds) {
				// A folder moved in step 1 no longer exists and is not reported as left over.
				if (Files.exists(old) && !deleteTree(old)) {
					left.add(old.toString());
				}
			}

			// Passo 3 — remove a base antiga se ficou vazia (best-effort).
			try (Stream<Path> s = Files.list(oldBase)) {
				if (!s.findAny().isPresent()) {
					Files.delete(oldBase);
				}
			} catch (IOException e) {
				// não conseguiu inspecionar? não remove; tenta de novo na próxima
			}

			// Passo 4 — avisa o que não pôde ser apagado; o lock é liberado no try-close.
			if (!left.isEmpty()) {
				String more = "Não consegui apagar " + String.join(", ", left) + " (tento de novo na próxima abertura).";
				note = note == null ? more : note + " " + more;
			}
			return note;
		}
	}

	/**
	 * Move {@code from} → {@code to} por rename atômico; se não der, copia para uma pasta temporária ao lado
	 * e a renomeia para o destino. Na cópia, só falhas em {@code data} e {@code queue} interrompem.
	 */
	private static void moveOrCopy(Path from, Path to) throws IOException {
		try {
			// A rename fails across file systems or when it cannot be atomic; the copy path below
			// handles that.
			Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
			return;
		} catch (IOException sameFsOrSkip) {
			// cópia num temp ao lado e rename atômico para o destino
			Path tmp = to.resolveSibling(to.getFileName() + ".migrando");
			// Clears leftovers of an earlier copy that was interrupted.
			deleteTree(tmp);
			Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) throws IOException {
					Files.createDirectories(tmp.resolve(from.relativize(dir).toString()));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
					try {
						Files.copy(file, tmp.resolve(from.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
					} catch (IOException noCrit) {
						// falha em data/queue é fatal; nos demais arquivos é ignorada
						if (from.relativize(file).startsWith("data") || from.relativize(file).startsWith("queue")) {
							throw noCrit;
						}
					}
					return FileVisitResult.CONTINUE;
				}
			});
			// The target only appears once the copy is complete; the source stays and is removed
			// by step 2 of migrate.
			Files.move(tmp, to, StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/**
	 * True when dir is absent or fully deleted; false if any entry stayed. Per-file delete
	 * failures never throw.
	 */
	private static boolean deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return true;
		}
		boolean[] ok = { true };
		try (Stream<Path> s = Files.walk(dir)) {
			// Reverse order deletes children before their parent directory.
			s.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					ok[0] = false; // arquivo preso: fica para a próxima
				}
			});
		} catch (UncheckedIOException e) {
			return false;
		}
		return ok[0];
	}
}
