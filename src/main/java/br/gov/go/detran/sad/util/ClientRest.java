/*
 * Sends GET and POST requests through HttpURLConnection and returns the status, the message and
 * the body, as both text and bytes. The EnumAPI overloads put the configured base URL in front of
 * the path. getFile is a plain GET, and postLote encodes a JSON string as UTF-8. Every variant
 * ends in enviar.
 */
package br.gov.go.detran.sad.util;

import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.sad.enumerador.EnumAPI;
import br.gov.go.detran.sad.model.ClienteResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Chamadas HTTP aos servicos. Uma resposta fora de 2xx vira InfraException com o codigo e o corpo
 * na mensagem; uma falha de rede vira InfraException com a excecao original como causa.
 */
public final class ClientRest {

	/**
	 * Both timeouts are in milliseconds: 30 s to connect and 60 s to read.
	 */
	private static final int TEMPO_CONEXAO = 30000;
	private static final int TEMPO_LEITURA = 60000;

	private ClientRest() {
	}

	public static ClienteResponse post(String url, byte[] corpo, Map<String, String> header) {
		return enviar("POST", url, corpo, header);
	}

	public static ClienteResponse post(EnumAPI api, String path, byte[] corpo, Map<String, String> header) {
		return post(Util.getUrlApi(api) + path, corpo, header);
	}

	public static ClienteResponse get(String url, Map<String, String> header) {
		return enviar("GET", url, null, header);
	}

	public static ClienteResponse get(EnumAPI api, String path, Map<String, String> header) {
		return get(Util.getUrlApi(api) + path, header);
	}

	/** O corpo da resposta fica em getFile(). */
	public static ClienteResponse getFile(EnumAPI api, String path, Map<String, String> header) {
		return get(api, path, header);
	}

	public static ClienteResponse postLote(String url, String json, Map<String, String> header) {
		return post(url, json.getBytes(StandardCharsets.UTF_8), header);
	}

	/**
	 * header must not be null, because forEach is called on it. A null body means no output stream
	 * is opened and nothing is written.
	 */
	private static ClienteResponse enviar(String metodo, String url, byte[] corpo, Map<String, String> header) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(metodo);
			con.setConnectTimeout(TEMPO_CONEXAO);
			con.setReadTimeout(TEMPO_LEITURA);
			header.forEach(con::setRequestProperty);
			if (corpo != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(corpo);
				}
			}
			int codigo = con.getResponseCode();
			byte[] resposta;
			// Status 400 and above is read from the error stream, and lower codes from the normal
			// stream. A null stream becomes an empty body.
			try (InputStream in = codigo < 400 ? con.getInputStream() : con.getErrorStream()) {
				resposta = in == null ? new byte[0] : IOUtils.toByteArray(in);
			}
			// Only 200 to 299 is returned. Any other code throws, for example a 404 gives "HTTP
			// 404 : " followed by the body text.
			if (codigo < 200 || codigo > 299) {
				throw new InfraException("HTTP " + codigo + " : " + new String(resposta, StandardCharsets.UTF_8));
			}
			ClienteResponse clienteResponse = new ClienteResponse(codigo, con.getResponseMessage());
			clienteResponse.setContent(new String(resposta, StandardCharsets.UTF_8));
			// The same bytes back both getContent and getFile, so binary callers read getFile.
			clienteResponse.setFile(resposta);
			return clienteResponse;
		} catch (IOException e) {
			// I/O and network failures are wrapped, keeping the IOException as the cause.
			throw new InfraException(e);
		}
	}
}
