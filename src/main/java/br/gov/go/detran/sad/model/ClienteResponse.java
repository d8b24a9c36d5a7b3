package br.gov.go.detran.sad.model;

/**
 * Resposta de uma chamada REST: o codigo, a mensagem, o corpo como texto e como bytes.
 */
public class ClienteResponse {

	private int responseCode;
	private String responseMessage;
	private String content;
	private byte[] file;

	public ClienteResponse(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}
}
