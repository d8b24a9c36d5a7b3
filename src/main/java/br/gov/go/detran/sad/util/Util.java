package br.gov.go.detran.sad.util;

import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.sad.enumerador.EnumAPI;
import br.gov.go.detran.util.LogDetranUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Configuracao, imagens, log e pastas de trabalho.
 */
public final class Util {

	/** Propriedade que aponta outro arquivo de configuracao no lugar do sad.properties do jar. */
	public static final String PROP_CONFIGURACAO = "sad.config";

	private static Properties configuracao;

	private Util() {
	}

	/**
	 * Le a configuracao uma vez: o arquivo de sad.config, ou o sad.properties que acompanha o jar.
	 */
	public static synchronized String configuracao(String chave) {
		if (configuracao == null) {
			String arquivo = System.getProperty(PROP_CONFIGURACAO);
			Properties propriedades = new Properties();
			try (InputStream in = arquivo != null ? new FileInputStream(arquivo)
					: Util.class.getResourceAsStream("/sad.properties")) {
				propriedades.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new InfraException(e);
			}
			configuracao = propriedades;
		}
		return configuracao.getProperty(chave);
	}

	public static String getUrlApi(EnumAPI api) {
		return configuracao("api." + api.name().toLowerCase(Locale.ROOT));
	}

	public static ImageView imageView(String caminho, int tamanho) {
		ImageView imagem = new ImageView(new Image(Util.class.getResourceAsStream(caminho)));
		imagem.setFitWidth(tamanho);
		imagem.setFitHeight(tamanho);
		imagem.setPreserveRatio(true);
		return imagem;
	}

	public static void log(String mensagem, Throwable erro) {
		LogDetranUtil.info(mensagem + "\n" + ExceptionUtils.getStackTrace(erro));
	}

	/** Apaga o que estiver dentro da pasta, mantendo a pasta. */
	public static void limparArquivos(File pasta) {
		File[] arquivos = pasta.listFiles();
		if (arquivos != null) {
			for (File arquivo : arquivos) {
				FileUtils.deleteQuietly(arquivo);
			}
		}
	}

	public static void criarPath(File pasta) {
		pasta.mkdirs();
	}
}
