package br.gov.go.detran.sad.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Prepara o kit de JavaFX antes do arranque da aplicacao.
 * 
 * Extrai do proprio artefato o {@code jfxrt.jar} e as bibliotecas nativas,
 * que o {@link Relancador} entrega a JVM pelos argumentos de execucao.
 */
public final class KitJavaFx {

	/** As bibliotecas nativas do JavaFX no Windows, copiadas para a pasta de nativos do kit. */
	public static final List<String> DLLS = Collections.unmodifiableList(
			Arrays.asList("glass.dll", "prism_common.dll", "prism_d3d.dll", "prism_sw.dll", "prism_es2.dll",
					"javafx_font.dll", "javafx_iio.dll", "decora_sse.dll", "msvcp140.dll", "vcruntime140.dll"));

	private static final String RAIZ_RECURSO = "/javafx/";

	private static final String VERSAO_DESCONHECIDA = "desconhecida";

	private KitJavaFx() {
	}

	/** Versao do kit, lida da primeira linha de {@code versao.txt} no artefato. */
	public static String versao() {
		try (InputStream in = KitJavaFx.class.getResourceAsStream(RAIZ_RECURSO + "versao.txt")) {
			if (in == null) {
				return VERSAO_DESCONHECIDA;
			}
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String linha = r.readLine();
				// Only the first line counts. A blank or missing first line reads as
				// "desconhecida", which still names a folder.
				return linha == null || linha.trim().isEmpty() ? VERSAO_DESCONHECIDA : linha.trim();
			}

		} catch (Exception e) {
			// Any read failure also gives "desconhecida", so versao() never throws.
			return VERSAO_DESCONHECIDA;
		}
	}

	/** A pasta do kit, dentro do diretorio base do bootstrap. Uma por versao e arquitetura. */
	public static File diretorio(final String osArch) {
		File javafx = new File(LogBoot.diretorioBase(), "javafx");
		// For example, base\javafx\<versao>\win-x64. A new version or architecture gets a fresh
		// folder instead of reusing an older kit.
		return new File(new File(javafx, versao()), AmbienteJava.arquitetura(osArch));
	}

	/** O modulo JavaFX que vai para o {@code -Xbootclasspath/a}. */
	public static File jfxrtJar(final File kit) {
		return new File(kit, "jfxrt.jar");
	}

	/** Onde as bibliotecas nativas ficam e por onde o {@code java.library.path} aponta. */
	public static File diretorioNativos(final File kit) {
		return new File(kit, "bin");
	}

	/**
	 * Extrai o kit, a menos que o marcador {@code .ok} ja exista.
	 * 
	 * Sem o marcador, copia todos os arquivos de novo e so entao o grava.
	 * 
	 * @param osArch {@code os.arch} da JVM que vai rodar
	 * @return a pasta do kit
	 * @throws ErroDeArranque se o executavel esta incompleto ou a gravacao falha.
	 */
	public static File preparar(final String osArch) throws ErroDeArranque {
		File kit = diretorio(osArch);
		File marcador = new File(kit, ".ok");
		// The marker is written last, so its presence means every copy succeeded. A run
		// interrupted earlier leaves no marker, and everything is copied again.
		if (marcador.isFile()) {
			return kit;
		}

		File nativos = diretorioNativos(kit);
		// mkdirs also creates the kit folder itself, since nativos sits inside it.
		if (!nativos.isDirectory() && !nativos.mkdirs()) {
			throw new ErroDeArranque("nao foi possivel criar " + nativos);
		}

		copiarRecurso(RAIZ_RECURSO + "jfxrt.jar", jfxrtJar(kit));

		String arq = AmbienteJava.arquitetura(osArch);
		for (String dll : DLLS) {
			// The DLLs come from the resource subfolder named after the architecture, the same
			// name used for the kit folder.
			copiarRecurso(RAIZ_RECURSO + arq + "/" + dll, new File(nativos, dll));
		}

		copiarRecurso(RAIZ_RECURSO + "LICENSE-openjfx.txt", new File(kit, "LICENSE-openjfx.txt"));

		// An empty file is enough, because only its existence is checked.
		try (OutputStream marca = new FileOutputStream(marcador)) {
			marca.flush();
		} catch (Exception e) {
			throw new ErroDeArranque("nao foi possivel marcar o kit como pronto", e);
		}
		LogBoot.escrever("kit JavaFX " + versao() + " (" + arq + ") preparado em " + kit);
		return kit;
	}

	private static void copiarRecurso(final String recurso, final File destino) throws ErroDeArranque {
		// A missing resource fails the whole preparation before the marker is written.
		InputStream in = KitJavaFx.class.getResourceAsStream(recurso);
		if (in == null) {
			throw new ErroDeArranque("recurso ausente no artefato: " + recurso);
		}
		try (InputStream origem = in) {
			// FileOutputStream truncates, so a partial copy from an earlier run is overwritten.
			try (OutputStream out = new FileOutputStream(destino)) {
				byte[] buffer = new byte[65536];
				int lidos;
				while ((lidos = origem.read(buffer)) > 0) {
					out.write(buffer, 0, lidos);
				}
			}
		} catch (Exception e) {
			throw new ErroDeArranque("falha ao extrair " + recurso + " para " + destino, e);
		}
	}
}
