/*
 * Opens the JavaFX signing window only when a certificate can be loaded. start asks EtapasUtil for
 * the certificate; with none it shows an error alert and exits. Otherwise it loads the
 * DocumentosAssinatura FXML, hands this app to the FXML's controller and shows the stage.
 */
package br.gov.go.detran.sad;

import br.gov.go.detran.sad.controller.DocumentosAssinaturaController;
import br.gov.go.detran.sad.util.EtapasUtil;
import br.gov.go.detran.sad.util.MensagensUtil;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * A aplicacao JavaFX: abre a tela de assinatura, se houver certificado na maquina.
 */
public class MainApp extends Application {

    private Stage primaryStage;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        EtapasUtil etapas = new EtapasUtil();
        if (etapas.getCertificadoDigital() == null) {
            etapas.getAlertHelper().showAlert(Alert.AlertType.ERROR, MensagensUtil.MSG_ASSINADOR,
                    MensagensUtil.CERTIFICADO_NOT_FOUND);
            // Returning right after Platform.exit stops the FXML from loading, so primaryStage
            // stays null.
            Platform.exit();
            return;
        }
        primaryStage = stage;
        FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/DocumentosAssinatura.fxml"));
        Parent raiz = loader.load();
        DocumentosAssinaturaController controller = loader.getController();
        // The controller gets this app, and through getPrimaryStage it can reach the stage stored
        // above.
        controller.setApp(this);
        stage.setTitle(MensagensUtil.MSG_ASSINADOR);
        stage.setScene(new Scene(raiz));
        stage.show();
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }
}
