package br.gov.go.detran.sad.util;

import java.io.IOException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

/**
 * Mostra a imagem de carregamento sobre o painel; quem a criou a retira com dimissLoading ao
 * terminar. A tarefa em si so devolve a vez, para que a imagem apareca antes do trabalho.
 */
public class LoadingHelper extends Service<Void> {

	public LoadingHelper(AnchorPane painel, ImageView carregando) {
		carregando.setLayoutX((painel.getWidth() - carregando.getImage().getWidth()) / 2);
		carregando.setLayoutY((painel.getHeight() - carregando.getImage().getHeight()) / 2);
		if (!painel.getChildren().contains(carregando)) {
			painel.getChildren().add(carregando);
		}
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() {
				return null;
			}
		};
	}

	public void dimissLoading(AnchorPane painel, ImageView carregando) throws IOException {
		painel.getChildren().remove(carregando);
	}
}
