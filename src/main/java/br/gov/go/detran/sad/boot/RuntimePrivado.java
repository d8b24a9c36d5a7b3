package br.gov.go.detran.sad.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instala, no diretorio base do bootstrap, uma JRE 8 com JavaFX.
 * 
 * Baixa o ZIP uma unica vez, confere o SHA-256 e o extrai.
 */
public final class RuntimePrivado {

	/** Nome do arquivo ZIP da JRE. */
	public static final String NOME_ZIP = "zulu8.96.0.19-ca-fx-jre8.0.502-win_i686.zip";

	public static final String URL_ZIP = "https://servicos.orgao-exemplo.example/sca/rest/documentos/arquivo/" + NOME_ZIP;

	public static final String SHA256 = "0000000000000000000000000000000000000000000000000000000000000000";

	private static final int BUFFER = 65536;

	private RuntimePrivado() {
	}

	/** A pasta do runtime, dentro do diretorio base do bootstrap. */
	public static File diretorio() {
		return new File(new File(LogBoot.diretorioBase(), "jre"), "8.0.502-x86");
	}

	/**
	 * O {@code JAVA_HOME} real.
	 * 
	 * Procura, entre as subpastas de {@link #diretorio()}, a primeira que
	 * contenha {@code bin\javaw.exe}, sem cravar o nome dela; se nenhuma
	 * servir, devolve o proprio diretorio.
	 */
	public static File javaHome() {
		File[] filhos = diretorio().listFiles();
		if (filhos != null) {
			for (File f : filhos) {
				// The first subfolder with bin\javaw.exe wins, in listFiles order, which is not
				// specified.
				if (f.isDirectory() && new File(new File(f, "bin"), "javaw.exe").isFile()) {
					return f;
				}
			}
		}
		return diretorio();
	}

	public static boolean instalado() {
		// The presence of javaw.exe is the only install check. No other file is verified.
		return new File(new File(javaHome(), "bin"), "javaw.exe").isFile();
	}

	/**
	 * Baixa o ZIP e o extrai, a menos que o runtime ja esteja instalado.
	 * 
	 * @param p onde a janela pega o andamento.
	 * @return o {@code JAVA_HOME} do runtime instalado.
	 * @throws ErroDeArranque rede caida, integridade divergente, disco cheio.
	 */
	public static File baixarEExtrair(Progresso p) throws ErroDeArranque {
		// An installed runtime skips both download and extraction.
		if (instalado()) {
			return javaHome();
		}

		File destino = diretorio();
		// The mkdirs result is unchecked. A failure surfaces when the ZIP is opened for writing.
		destino.mkdirs();
		File zip = new File(destino, NOME_ZIP);
		try {
			p.etapa("Baixando o componente (uma única vez)");
			baixar(zip, p);

			p.etapa("Conferindo a integridade do arquivo");
			String sha = sha256(zip);
			// The comparison ignores case because sha256 returns lowercase hex. On mismatch the
			// ZIP is removed so the next attempt downloads afresh.
			if (!SHA256.equalsIgnoreCase(sha)) {
				Files.deleteIfExists(zip.toPath());
				throw new ErroDeArranque("a integridade do download não confere (" + sha + ")");
			}
			p.etapa("Instalando");
			// Extraction happens only after the hash matched.
			descompactar(zip, destino);
			/* o ZIP nao tem mais serventia: o que vale e o que foi extraido. */
			Files.deleteIfExists(zip.toPath());

		} catch (IOException e) {
			throw new ErroDeArranque("falha ao preparar o runtime do Assinador", e);
		}
		LogBoot.escrever("runtime privado instalado em " + javaHome());
		return javaHome();
	}

	private static void baixar(File zip, Progresso p) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(URL_ZIP).toURL().openConnection();
		// Allows 30 s to connect and 120 s of silence between reads before a timeout.
		con.setConnectTimeout(30000);
		con.setReadTimeout(120000);
		// This is -1 when the server sends no Content-Length, and it is passed through unchanged
		// to Progresso.avanco.
		long total = con.getContentLengthLong();
		try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
			byte[] buffer = new byte[BUFFER];
			long acumulado = 0;
			int lidos;
			while ((lidos = in.read(buffer)) > 0) {
				out.write(buffer, 0, lidos);
				acumulado += lidos;
				p.avanco(acumulado, total);
			}

		} finally {
			con.disconnect();

		}

	}

	private static String sha256(File f) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SHA-256 indisponivel nesta JVM", e);
		}
		try (InputStream in = new FileInputStream(f)) {
			byte[] buffer = new byte[BUFFER];
			int lidos;
			while ((lidos = in.read(buffer)) > 0) {
				md.update(buffer, 0, lidos);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Gives two lowercase hex digits per byte, 64 characters in all. %02x keeps the
			// leading zero, so byte 0x0a becomes "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/* ----------------------------------------------------------------- ZIP --- */
	/**
	 * Confere se {@code alvo} fica dentro de {@code destino}, barrando entradas
	 * do ZIP com {@code ../} ou caminhos absolutos.
	 */
	public static boolean dentroDoDestino(File destino, File alvo) throws IOException {
		// The trailing separator stops a sibling such as jre2 from passing as inside jre, and
		// canonical paths resolve "..". For example, destino C:\d with entry ../x gives C:\x\,
		// which does not start with C:\d\.
		String raiz = destino.getCanonicalPath() + File.separator;
		return (alvo.getCanonicalPath() + File.separator).startsWith(raiz);
	}

	private static void descompactar(File zip, File destino) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entradas = z.entries();
			while (entradas.hasMoreElements()) {
				ZipEntry entrada = entradas.nextElement();
				File alvo = new File(destino, entrada.getName());
				// One escaping entry aborts the rest of the extraction. Entries already written
				// stay on disk.
				if (!dentroDoDestino(destino, alvo)) {
					throw new IOException("entrada fora do destino: " + entrada.getName());
				}
				if (entrada.isDirectory()) {
					alvo.mkdirs();
					continue;
				}

				// Parent folders are created because a file entry may come before its directory
				// entry, or have none.
				alvo.getParentFile().mkdirs();
				try (InputStream in = z.getInputStream(entrada); OutputStream out = new FileOutputStream(alvo)) {
					byte[] buffer = new byte[BUFFER];
					int lidos;
					while ((lidos = in.read(buffer)) > 0) {
						out.write(buffer, 0, lidos);
					}
				}

			}

		}

	}

	/** Como a janela acompanha o download. */
	public interface Progresso {

		void etapa(String descricao);

		/** @param total a ler, ou -1 se o servidor nao informou. */
		void avanco(long lidos, long total);

	}

}
