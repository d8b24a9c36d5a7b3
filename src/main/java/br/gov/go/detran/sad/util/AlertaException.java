package br.gov.go.detran.sad.util;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Alerta de erro com a mensagem da excecao e, expansivel, o rastro completo.
 */
public class AlertaException extends AlertHelper {

	public AlertaException(Window dono) {
		super(dono);
	}

	public void mostrarException(Exception e, String titulo) {
		Alert alerta = criar(Alert.AlertType.ERROR, titulo, String.valueOf(e.getMessage()));
		TextArea rastro = new TextArea(ExceptionUtils.getStackTrace(e));
		rastro.setEditable(false);
		alerta.getDialogPane().setExpandableContent(rastro);
		alerta.showAndWait();
	}
}
