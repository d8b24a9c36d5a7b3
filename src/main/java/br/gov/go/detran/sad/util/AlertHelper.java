package br.gov.go.detran.sad.util;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Mensagem ao usuario, modal sobre a janela da aplicacao.
 */
public class AlertHelper {

	private final Window dono;

	public AlertHelper(Window dono) {
		this.dono = dono;
	}

	public void showAlert(Alert.AlertType tipo, String titulo, String mensagem) {
		criar(tipo, titulo, mensagem).showAndWait();
	}

	protected Alert criar(Alert.AlertType tipo, String titulo, String mensagem) {
		Alert alerta = new Alert(tipo);
		if (dono != null) {
			alerta.initOwner(dono);
		}
		alerta.setTitle(titulo);
		alerta.setHeaderText(null);
		alerta.setContentText(mensagem);
		// Sem isto a mensagem longa e cortada.
		alerta.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		return alerta;
	}
}
