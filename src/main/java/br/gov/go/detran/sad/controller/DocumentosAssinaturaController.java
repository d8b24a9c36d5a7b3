/*
 * Drives a JavaFX screen where an operator filters documents, views their PDFs and signs a chosen
 * set with a digital certificate. Searches send the combo filters and the operator's id to
 * DocumentosService. Each reload replaces the table rows and clears the checkbox map that tracks
 * selection. Signing runs as a background Task over the selected rows: each document is re-read,
 * marked BLOQUEADO, downloaded, signed into a temp file, validated, uploaded, and set back to
 * LIBERADO with a reason code naming the stage reached. The locked id sits in a static reference
 * so a JVM shutdown hook can release it if the application closes mid-batch, and a summary of
 * signed, unavailable and failed documents is shown before page 1 is reloaded.
 */
package br.gov.go.detran.sad.controller;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.core.exception.ValidationException;
import br.gov.go.detran.sad.MainApp;
import br.gov.go.detran.sad.bean.SalvarDocumentoBean;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.enumerador.SituacaoEnum;
import br.gov.go.detran.sad.impl.AssinaturaRespositoryImpl;
import br.gov.go.detran.sad.impl.ValidadorPdfRepositoryImpl;
import br.gov.go.detran.sad.model.ClienteResponse;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.model.PaginatedListVH;
import br.gov.go.detran.sad.model.ServicoSistema;
import br.gov.go.detran.sad.model.TipoDocumento;
import br.gov.go.detran.sad.service.DocumentosService;
import br.gov.go.detran.sad.util.EtapasUtil;
import br.gov.go.detran.sad.util.LoadingHelper;
import br.gov.go.detran.sad.util.MensagensUtil;
import br.gov.go.detran.sad.util.Tracer;
import br.gov.go.detran.sad.util.Util;
import br.gov.go.detran.util.LogDetranUtil;

import com.itextpdf.text.pdf.PdfReader;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXProgressBar;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * The operator, the certificate and the alert helpers come from inherited methods; none of them is
 * declared here.
 */
public class DocumentosAssinaturaController extends EtapasUtil implements Initializable {

    @FXML
    private Pagination paginacao;

    @FXML
    private TableView<Documentos> tableView;

    @FXML
    private AnchorPane painel;

    @FXML
    private JFXButton pesquisar;

    @FXML
    private JFXProgressBar progress;

    @FXML
    private JFXButton assinar;

    @FXML
    private JFXButton limpar;

    @FXML
    private JFXButton sair;

    @FXML
    private JFXComboBox<SituacaoEnum> comboSituacao;

    @FXML
    private JFXComboBox<TipoDocumento> comboDocumento;

    @FXML
    private JFXComboBox<ServicoSistema> comboSistema;

    @FXML
    private TableColumn<Documentos, Void> selecionar;

    @FXML
    private TableColumn<Documentos, String> idDocumento;

    @FXML
    private TableColumn<Documentos, String> tipoDocumento;

    @FXML
    private TableColumn<Documentos, String> sistemaOrigem;

    @FXML
    private TableColumn<Documentos, String> dataInclusao;

    @FXML
    private TableColumn<Documentos, String> dataAssinatura;

    @FXML
    private TableColumn<Documentos, String> documento;

    @FXML
    private CheckBox carimbo;

    @FXML
    private Label nome;

    /**
     * Names of the four search filters sent to the service; getPaginationListFieldsBeans fills
     * their values from the combos and the operator.
     */
    private static final String SISTEMA = "servicoOrigem";
    private static final String DT_PESSOA = "dtPessoa";
    private static final String TIPO_DOCUMENTO = "tipoDocumento";
    private static final String SITUACAO = "situacao";

    /**
     * Reason codes stored with each status change; the code saved on release tells which stage a
     * signing reached or failed at.
     */
    private static final String MOTIVO_INICIO = "INICIO";
    private static final String MOTIVO_CONCLUSAO = "CONCLUSAO";
    private static final String MOTIVO_FALHA_BLOQUEIO = "FALHA_BLOQUEIO";
    private static final String MOTIVO_FALHA_ASSINATURA = "FALHA_ASSINATURA";
    private static final String MOTIVO_FALHA_ENVIO = "FALHA_ENVIO";
    private static final String MOTIVO_ENCERRAMENTO = "ENCERRAMENTO";
    private static final String LIBERAR_ASSINATURA = "LIBERAR_ASSINATURA";
    private static final String LOCAL = DocumentosAssinaturaController.class.getName();
    /**
     * Release is tried up to three times, with waits of 2 and then 4 seconds between tries.
     */
    private static final int TENTATIVAS_LIBERACAO = 3;
    /**
     * At most ten entries per group are listed in the batch summary; the rest are only counted.
     */
    private static final int ITENS_POR_GRUPO = 10;
    /**
     * Failure messages are cut to 120 characters before they go into the summary or the trace.
     */
    private static final int TAMANHO_MAXIMO_FALHA = 120;
    /**
     * Caps how many getCause links causaRaiz follows.
     */
    private static final int PROFUNDIDADE_MAXIMA_CAUSA = 20;

    /**
     * Id of the document this process has locked right now, or null; it is static so the shutdown
     * hook sees it regardless of controller instance.
     */
    private static final AtomicReference<Long> DOCUMENTO_EM_ASSINATURA = new AtomicReference<>();
    /**
     * Makes sure the shutdown hook is registered once per JVM, however many batches run.
     */
    private static final AtomicBoolean LIBERACAO_NO_ENCERRAMENTO = new AtomicBoolean(false);

    private final DocumentosService documentosService = new DocumentosService();
    /**
     * Base of the download and signed-PDF folders that criarPath creates.
     */
    private final String diretorioTemporario = System.getProperty("java.io.tmpdir");
    /**
     * Checkbox state per row, filled lazily by the cell factory and the header checkbox, and
     * cleared on every reload.
     */
    private final Map<Documentos, BooleanProperty> selecao = new HashMap<>();

    private ImageView logoCarregando;
    /**
     * Kept so carregarPesquisa can close the loading overlay of the last search when loading
     * fails.
     */
    private LoadingHelper helper;
    private final AssinaturaRespositoryImpl assinaturaRespository = new AssinaturaRespositoryImpl();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initTableView();
        iniciaColunas();
        setComboSistema();
        // The situação combo gets its first item selected here, and montarResultado relies on it
        // having a value.
        setComboSituacao();
        setComboTipoDocumento();
        logoCarregando = new ImageView(new Image(LoadingHelper.class.getResourceAsStream("/imagens/ajax-loading.gif")));
        // Every page Pagination asks for is loaded through criarPaginacao, which always returns
        // the same table.
        paginacao.setPageFactory(this::criarPaginacao);
        downloadDocumento();
        checkBoxTable();
        criarPath();
        initProgress();
        // The stamp option starts checked, and its state is read each time a document is signed.
        carimbo.setSelected(Boolean.TRUE);
        initLabelName();
    }

    private void iniciaColunas() {
        // Cells read these bean properties by name through PropertyValueFactory, so a renamed
        // getter in Documentos leaves the column empty without an error.
        idDocumento.setCellValueFactory(new PropertyValueFactory<>("idDocumento"));
        idDocumento.setSortable(Boolean.FALSE);
        tipoDocumento.setCellValueFactory(new PropertyValueFactory<>("descNome"));
        tipoDocumento.setSortable(Boolean.FALSE);
        sistemaOrigem.setCellValueFactory(new PropertyValueFactory<>("descServicoOrigem"));
        sistemaOrigem.setSortable(Boolean.FALSE);
        dataInclusao.setCellValueFactory(new PropertyValueFactory<>("dataInclusao"));
        dataInclusao.setSortable(Boolean.FALSE);
        dataAssinatura.setCellValueFactory(new PropertyValueFactory<>("dataFinalAssinatura"));
        dataAssinatura.setSortable(Boolean.FALSE);
        pesquisar.setGraphic(Util.imageView("/imagens/search.png", 20));
        pesquisar.setAlignment(Pos.CENTER);
        limpar.setGraphic(Util.imageView("/imagens/refresh.png", 20));
        limpar.setAlignment(Pos.CENTER);
        assinar.setGraphic(Util.imageView("/imagens/pencil.png", 20));
        assinar.setAlignment(Pos.CENTER);
        sair.setGraphic(Util.imageView("/imagens/close.png", 20));
        sair.setAlignment(Pos.CENTER);
    }

    private void initTableView() {
        // Shown in place of rows whenever a search returns nothing or fails.
        Label label = new Label(MensagensUtil.NO_RESULT);
        label.setStyle("-fx-font-size: 30px; -fx-text-fill: white");
        tableView.setPlaceholder(label);
    }

    private void initProgress() {
        progress.setProgress(0.0);
    }

    private void initLabelName() {
        // Shows the alias of the loaded certificate as the signer's name.
        nome.setText(getCertificadoDigital().getAlias());
    }

    private void checkBoxTable() {
        // The raw Callback cast below lets a Boolean checkbox cell sit in a column typed Void; its
        // lambda receives the row index and returns that row's property.
        selecionar.setCellValueFactory(new PropertyValueFactory<>("selecionar"));
        selecionar.setSortable(Boolean.FALSE);
        // Each row's checkbox is backed by a property in selecao keyed by the Documentos object, so
        // selection depends on Documentos equality and hashing.
        selecionar.setCellFactory((Callback) CheckBoxTableCell.forTableColumn(indice -> selecao.computeIfAbsent(tableView.getItems().get(indice), 
        		p -> new SimpleBooleanProperty())));

        CheckBox checkBox = new CheckBox();
        // Checking the header selects every row of the current page. Unchecking clears every
        // property in selecao.
        checkBox.setOnAction(evento -> {
            if(checkBox.isSelected()) {
                tableView.getItems().forEach(doc ->
                        selecao.computeIfAbsent(doc, result -> new SimpleBooleanProperty()).set(Boolean.TRUE));
            } else {
                selecao.values().forEach((checked)-> {
                    checked.set(Boolean.FALSE);
                });
            }
        });

        selecionar.setGraphic(checkBox);
        selecionar.setEditable(Boolean.TRUE);
    }

    private void downloadDocumento() {
        documento.setSortable(Boolean.FALSE);
        // Builds a button cell that opens the row's PDF; the row is looked up by index at click
        // time, so a reused cell opens the row it currently shows.
        documento.setCellFactory(coluna -> {
            TableCell<Documentos, String> tableCell = new TableCell<Documentos, String>() {
                @Override
                public void updateItem(final String item, final boolean empty) {
                    super.updateItem(item, empty);
                    // Empty cells must drop the button, or a reused cell would keep showing a
                    // button for no row.
                    if(empty) {
                        setGraphic(null);
                        setText(null);
                        return;
                    }

                    Button btn = new Button();
                    btn.setGraphic(Util.imageView("/imagens/doc.png", 30));
                    btn.setOnAction(evento -> visualizarDocumento(getTableView().getItems().get(getIndex())));
                    setGraphic(btn);
                    setText(null);
                }
            };
            tableCell.setAlignment(Pos.CENTER);
            return tableCell;
        });
    }

    private void visualizarDocumento(Documentos doc)  {
        try {
        	if(Objects.isNull(doc.getDocFlow())) {
        		alertShow(MensagensUtil.DOC_INDISPONIVEL + ": " + doc.getDescNome());
        		return;
        	}
            // The cached download is tried first; abrir throws IllegalArgumentException when the
            // file is missing, which leads to a download, a write into the download folder and a
            // second open.
            try {
                abrir(pathDownload(doc.getDocFlow()));
            } catch (IllegalArgumentException e) {
                ClienteResponse result = documentosService.downloadPdfDocFlow(doc.getDocFlow());
                // A failed download shows the server's message instead of opening anything.
                if(result.getResponseCode() != 200) {
                    alertShow(result.getResponseMessage());
                    return;
                }
                // An empty body writes nothing and opens nothing, with no message.
                if (result.getFile().length > 0) {
                    FileUtils.writeByteArrayToFile(pathDownload(doc.getDocFlow()), result.getFile());
                    abrir(pathDownload(doc.getDocFlow()));
                }
            }

        } catch (IOException e) {
            alertShowException(e);
        }
    }

    /**
     * Desktop.open runs on a thread of its own: on Linux it takes the GTK lock that the JavaFX
     * thread already holds, and would freeze the window. A missing file fails here, as in
     * Desktop.open; a viewer error comes back to the JavaFX thread as the exception alert.
     */
    private void abrir(File arquivo) {
        if(!arquivo.exists()) {
            throw new IllegalArgumentException("O arquivo " + arquivo + " não existe.");
        }
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(arquivo);
            } catch (IOException e) {
                Platform.runLater(() -> alertShowException(e));
            }
        }).start();
    }

    @FXML
    private void assinarDocumentos() {
        // Only rows whose property exists and is true are signed. selecao is cleared on every reload,
        // so a selection never carries over to another page or search.
        List<Documentos> documentosList =
                selecao.entrySet()
                        .stream()
                        .filter(e -> e.getValue().get())
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());

        if(documentosList.isEmpty()) {
            alertShow(MensagensUtil.ITEM_NAO_SELECIONADO);
            return;
        }

        // Buttons are locked before the task starts, so the screen cannot launch a second batch;
        // acoesUtil unlocks them when the task ends.
        desativaBotoes(true);
        taskAssinarMultiplos(documentosList);
    }

    /**
     * Registers the shutdown hook before the first lock can be taken, then hands the batch to
     * tratarTask to run off the JavaFX thread.
     */
    public void taskAssinarMultiplos(List<Documentos> documentosList) {
        registrarLiberacaoNoEncerramento();
        Task<String> task = new Task<String>() {
            @Override
            protected String call() {
                List<String> assinados = new ArrayList<>();
                List<String> indisponiveis = new ArrayList<>();
                List<String> comFalha = new ArrayList<>();
                int processados = 0;
                // Documents are handled one at a time and a failure only adds to comFalha, so the
                // loop goes on; progress is updated after each, e.g. 3 of 4 done gives 0.75.
                for (Documentos documentoDoLote : documentosList) {
                    processarDocumento(documentoDoLote, assinados, indisponiveis, comFalha);
                    processados++;
                    updateProgress(processados, documentosList.size());
                }
                // The summary becomes the task's value, which tratarTask shows on success.
                return resumoDoLote(assinados, indisponiveis, comFalha);
            }

            // Reached only when call itself throws, since per-document errors are caught; the bar
            // is unbound first because a bound property cannot be set.
            @Override
            protected void failed() {
                super.failed();
                progress.progressProperty().unbind();
                initProgress();
            }
        };
        tratarTask(task);
    }

    private void processarDocumento(Documentos documento, List<String> assinados,
            List<String> indisponiveis, List<String> comFalha) {
        // Read before the try so the catch can log the id even when the refresh fails.
        Long idDocumento = documento.getIdDocumento();
        try {
            // The row on screen may be stale, so the current state is fetched; only a situação
            // equal to LIBERADO's ordinal is signed, which ties the stored number to the enum's
            // declaration order.
            Documentos atualizado = consultarDocumentoAtualizado(idDocumento);
            if(atualizado.getSituacaoAssinatura().longValue()
                    != EnumSituacaoAssinaturaMultipla.LIBERADO.ordinal()) {
                indisponiveis.add(identificacao(atualizado));
                return;
            }
            assinarComTrava(atualizado);
            assinados.add(identificacao(atualizado));
        } catch (Exception e) {
            Util.log("FALHA AO ASSINAR : " + idDocumento, e);
            // The original row is used here because atualizado is not available when the refresh
            // itself failed.
            comFalha.add(identificacao(documento) + " - " + descricaoFalha(e));
        }
    }

    /**
     * motivo moves forward after each stage, so the finally block records where it stopped: a lock
     * error releases with FALHA_BLOQUEIO, a signing error with FALHA_ASSINATURA, an upload error
     * with FALHA_ENVIO and success with CONCLUSAO.
     */
    private void assinarComTrava(Documentos documento) throws IOException {
        Long idDocumento = documento.getIdDocumento();
        String motivo = MOTIVO_FALHA_BLOQUEIO;
        String causa = null;
        try {
            atualizarStatusAssinatura(idDocumento,
                    EnumSituacaoAssinaturaMultipla.BLOQUEADO, MOTIVO_INICIO, null);
            // Set only after the lock was saved, so the shutdown hook releases only a document
            // this process locked.
            DOCUMENTO_EM_ASSINATURA.set(idDocumento);
            motivo = MOTIVO_FALHA_ASSINATURA;
            assinaturaDocumentos(docFlow(documento.getDocFlow()), documento);
            motivo = MOTIVO_FALHA_ENVIO;
            envioDocMultiplos(documento);
            motivo = MOTIVO_CONCLUSAO;
        } catch (IOException | RuntimeException e) {
            // Only the root exception's class name goes with the release; the exception is
            // rethrown so processarDocumento lists the failure.
            causa = causaRaiz(e);
            throw e;
        } finally {
            // Runs on success and on failure alike, so a locked document goes back to LIBERADO
            // whenever one of the release tries works.
            liberarAssinatura(idDocumento, motivo, causa);
        }
    }

    private void liberarAssinatura(Long idDocumento, String motivo, String causa) {
        for(int tentativa = 1; tentativa <= TENTATIVAS_LIBERACAO; tentativa++) {
            try {
                atualizarStatusAssinatura(idDocumento,
                        EnumSituacaoAssinaturaMultipla.LIBERADO, motivo, causa);
                // Clears the marker only if it still holds this id, leaving any other value
                // untouched.
                DOCUMENTO_EM_ASSINATURA.compareAndSet(idDocumento, null);
                return;
            } catch (Exception e) {
                Util.log("FALHA AO LIBERAR : " + idDocumento
                        + " : TENTATIVA " + tentativa, e);
                // After the last failed try the id stays in DOCUMENTO_EM_ASSINATURA until the next
                // lock replaces it, so the shutdown hook tries the release once more on exit; the
                // failure also goes to the tracer.
                if(tentativa == TENTATIVAS_LIBERACAO) {
                    Tracer.enviarTracerError(LIBERAR_ASSINATURA,
                            idDocumento + " : " + motivo + " : " + descricaoFalha(e), LOCAL);
                } else {
                    aguardar(tentativa);
                }
            }
        }
    }

    // Libera o documento que estiver em assinatura caso a aplicação seja encerrada
    private void registrarLiberacaoNoEncerramento() {
        if(!LIBERACAO_NO_ENCERRAMENTO.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // getAndSet empties the marker so the release runs at most once, and nothing is done
            // when no document is locked.
            Long idDocumento = DOCUMENTO_EM_ASSINATURA.getAndSet(null);
            if(idDocumento == null) {
                return;
            }
            try {
                // Calls the service directly with reason ENCERRAMENTO; errors are only logged
                // because the JVM is already shutting down.
                documentosService.atualizarStatusAssinatura(idDocumento,
                        EnumSituacaoAssinaturaMultipla.LIBERADO, getOperador().getDtPessoa(),
                        MOTIVO_ENCERRAMENTO, null);
            } catch (Exception e) {
                Util.log("FALHA AO LIBERAR NO ENCERRAMENTO : " + idDocumento, e);
            }
        }));
    }

    private void aguardar(int tentativa) {
        try {
            // Waits 2 s after the first failure and 4 s after the second; an interrupt ends the
            // wait early and sets the thread's interrupt flag again.
            TimeUnit.SECONDS.sleep(2L * tentativa);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String identificacao(Documentos documento) {
        // Example: id 57 with name Termo gives "57 - Termo".
        return documento.getIdDocumento() + " - " + documento.getDescNome();
    }

    private String descricaoFalha(Exception e) {
        // Falls back to the exception's class name when there is no message and turns runs of
        // whitespace and line breaks into single spaces; a 150-character message becomes its first
        // 120 characters plus "...".
        String descricao = e.getMessage() == null ? e.getClass().getSimpleName()
                : e.getMessage().replaceAll("\\s+", " ").trim();
        return descricao.length() > TAMANHO_MAXIMO_FALHA
                ? descricao.substring(0, TAMANHO_MAXIMO_FALHA) + "..." : descricao;
    }

    private static String causaRaiz(Throwable falha) {
        Throwable raiz = falha;
        int profundidade = 0;
        // Stops at a throwable whose cause is itself or after 20 steps, so a looping cause chain
        // cannot spin forever; an IOException wrapping a SocketTimeoutException yields
        // "SocketTimeoutException".
        while(raiz.getCause() != null && raiz.getCause() != raiz
                && profundidade++ < PROFUNDIDADE_MAXIMA_CAUSA) {
            raiz = raiz.getCause();
        }
        return raiz.getClass().getSimpleName();
    }

    private String resumoDoLote(List<String> assinados, List<String> indisponiveis, List<String> comFalha) {
        // Starts with the signed count, then the unavailable group with its guidance line, then
        // the failed group; empty groups add nothing.
        StringBuilder resumo = new StringBuilder(MensagensUtil.ASSINATURAS_REALIZADAS).append(assinados.size());
        acrescentarGrupo(resumo, MensagensUtil.DOCUMENTOS_INDISPONIVEIS, indisponiveis);
        if(!indisponiveis.isEmpty()) {
            resumo.append("\n").append(MensagensUtil.ORIENTACAO_INDISPONIVEIS);
        }
        acrescentarGrupo(resumo, MensagensUtil.DOCUMENTOS_COM_FALHA, comFalha);
        return resumo.toString();
    }

    private void acrescentarGrupo(StringBuilder resumo, String titulo, List<String> itens) {
        if(itens.isEmpty()) {
            return;
        }
        // With 13 items the title ends in "(13):", ten items are listed, and DEMAIS_ITENS is
        // followed by 3.
        resumo.append("\n\n").append(titulo).append(" (").append(itens.size()).append("):");
        for(String item : itens.subList(0, Math.min(itens.size(), ITENS_POR_GRUPO))) {
            resumo.append("\n - ").append(item);
        }
        if(itens.size() > ITENS_POR_GRUPO) {
            resumo.append("\n").append(MensagensUtil.DEMAIS_ITENS)
                    .append(itens.size() - ITENS_POR_GRUPO);
        }
    }

    /**
     * The progress bar stays bound after success. Success and a ValidationException show plain
     * alerts, while any other failure shows the exception dialog. All of them unlock the buttons
     * and then reload page 1, whose result decides whether Assinar stays enabled.
     */
    private void tratarTask(Task<String> task) {
        new Thread(task).start();
        progress.progressProperty().bind(task.progressProperty());
        desativaBotoes(true);
        task.setOnSucceeded(evento -> {
            alertShow(task.getValue());
            acoesUtil();
        });

        task.setOnFailed(evento -> {
            if(evento.getSource() != null
                    && evento.getSource().getException() != null
                    && evento.getSource().getException() instanceof ValidationException) {
                alertShow(evento.getSource().getException().getMessage());
                acoesUtil();
            } else {
                alertShowException((Exception) task.getException());
                acoesUtil();
            }
        });
    }

    private void alertShowException(Exception e) {
        getAlertaException().mostrarException(e, MensagensUtil.ERRO);
    }

    private void alertShow(String msg) {
        getAlertHelper().showAlert(Alert.AlertType.INFORMATION, MensagensUtil.MSG_ASSINADOR, msg);
    }

    /**
     * Unlocks every control, then reloads page 1, where montarResultado may disable Assinar again.
     */
    private void acoesUtil() {
        desativaBotoes(false);
        carregarPesquisa(1);
    }

    private void assinaturaDocumentos(byte[] bytes, Documentos documento) throws IOException {
        // The stamp flag is read from the checkbox at the moment of each signing; the signer count
        // and stamp position come from the refreshed document.
        assinaturaRespository.signPdf(getCertificadoDigital(),
                new PdfReader(bytes),
                new FileOutputStream(pathAssinados(documento.getDocFlow())),
                carimbo.isSelected(),
                documento.getQtsPessoasAssinados(),
                documento.getPosicaoCarimbo());

        // Re-reads the written file and checks its signature, and an error here propagates while
        // motivo is FALHA_ASSINATURA.
        new ValidadorPdfRepositoryImpl()
                .validaAssinatura(FileUtils.readFileToByteArray(pathAssinados(documento.getDocFlow())));
    }

    private void atualizarStatusAssinatura(Long idDocumento, EnumSituacaoAssinaturaMultipla enumSituacaoAssinaturaMultipla,
            String motivo, String causa) {

        // The operator's id goes with every status change.
        documentosService.atualizarStatusAssinatura(
                idDocumento,
                enumSituacaoAssinaturaMultipla,
                getOperador().getDtPessoa(),
                motivo,
                causa);
    }

    private Documentos consultarDocumentoAtualizado(Long idDocumento) {
        return documentosService.consultarDocumentoAtualizado(idDocumento);
    }

    private void envioDocMultiplos(Documentos documento) {
        // 10,485,760 is 10 × 1024 × 1024 and limits the Base64 text, which is about 4/3 the size
        // of the PDF, so PDFs above about 7.5 MiB are refused.
        final long tamanhoPermitido = 10_485_760L;
        SalvarDocumentoBean bean;
        try {
            String base64 = Base64.encodeBase64String(FileUtils.readFileToByteArray(pathAssinados(documento.getDocFlow())));
            new ValidadorPdfRepositoryImpl().isBase64Valido(base64);
            bean = new SalvarDocumentoBean(getOperador(), base64, documento.getIdDocumento());
        } catch (IOException e) {
            String BASE64 = "############## BASE64 ##############";
            LogDetranUtil.info(BASE64);
            Util.log("STACK : ", e);
            LogDetranUtil.info(BASE64);
            // Read and Base64 errors are rethrown unchecked, so they reach assinarComTrava as a
            // RuntimeException and are recorded with FALHA_ENVIO.
            throw new InfraException(e);
        }
        if(bean.getDocumento().length() > tamanhoPermitido) {
            throw new ValidationException(MensagensUtil.ACIMA_PERMITIDO + "\n" + documento.getDescNome());
        }
        // The file is uploaded as a one-item list along with the operator's id.
        documentosService.salvarMultiplosArquivos(Collections.singletonList(bean),
                getOperador().getDtPessoa());
    }

    /**
     * Both paths are named after the DocFlow id, so one document always maps to the same file, and
     * a new download or signing overwrites it.
     */
    private File pathAssinados(Long docFlow) {
        return new File(diretorioTemporario, MensagensUtil.ASSINADOS + File.separator + docFlow + MensagensUtil.PDF);
    }

    private File pathDownload(Long docFlow) {
        return new File(diretorioTemporario, MensagensUtil.DOWNLOAD + File.separator + docFlow + MensagensUtil.PDF);
    }

    /**
     * Applied to both temp folders when the operator exits.
     */
    private void limparArquivos() {
        Util.limparArquivos(new File(diretorioTemporario, MensagensUtil.ASSINADOS));
        Util.limparArquivos(new File(diretorioTemporario, MensagensUtil.DOWNLOAD));
    }

    /**
     * The signed folder has to exist before signing, because FileOutputStream does not create
     * parent folders.
     */
    private void criarPath() {
        Util.criarPath(new File(diretorioTemporario, MensagensUtil.ASSINADOS));
        Util.criarPath(new File(diretorioTemporario, MensagensUtil.DOWNLOAD));
    }

    private byte[] docFlow(Long idDoc) {
        ClienteResponse result = documentosService.downloadPdfDocFlow(idDoc);
        // A non-200 answer becomes a ValidationException carrying the server's message, which
        // processarDocumento records as a failure with FALHA_ASSINATURA.
        if(result.getResponseCode() != 200) {
            throw new ValidationException(result.getResponseMessage());
        }
        return result.getFile();
    }

    private void carregarPesquisa(int index) {
        try {
            // Clearing here is what drops any previous selection. On any exception the loading
            // overlay, if a search opened it, is closed, the old rows go and the error is shown.
            selecao.clear();
            montarResultado(documentosService.listarDocumentos(fieldsBean(index)));
        } catch (Exception e) {
            if(helper != null) {
                fecharLoading(helper);
            }
            tableView.getItems().clear();
            alertShowException(e);
        }
    }

    private void fecharLoading(LoadingHelper loadingHelper) {
        try {
            // An IOException while closing the overlay is rethrown unchecked.
            loadingHelper.dimissLoading(painel, logoCarregando);
        } catch (IOException ex) {
            throw new InfraException(ex);
        }
    }

    @FXML
    private void pesquisar() {
        // Each search replaces the helper field; once its work succeeds, page 1 is loaded and the
        // overlay closed.
        helper = new LoadingHelper(painel, logoCarregando);
        helper.setOnSucceeded(evento -> {
            carregarPesquisa(1);
            fecharLoading(helper);
        });
        helper.start();
    }

    private Node criarPaginacao(int index) {
        // Pagination counts pages from 0 and the service from 1, so index 0 loads page 1.
        carregarPesquisa(index + 1);
        return tableView;
    }

    private void montarResultado(PaginatedListVH<Documentos> paginatedListVH) {
        // Assinar stays off when the filter shows signed documents or the page is empty; this
        // reads the situação combo's value, which setComboSituacao and limpar set.
        assinar.setDisable(comboSituacao.getValue()
                .getValue().equals(SituacaoEnum.ASSINADO.getValue()) || paginatedListVH.getList().isEmpty());

        paginacao.setMaxPageIndicatorCount(10);
        // The page count is at least 1, so an empty result still shows a single page.
        paginacao.setPageCount(paginatedListVH.getNumPages().intValue() > 0 ? paginatedListVH.getNumPages().intValue() : 1);
        tableView.setItems(FXCollections.observableArrayList(paginatedListVH.getList()));
    }

    private PaginatedListVHBean<PaginationListFieldsBean> fieldsBean(int index) {
        PaginatedListVHBean<PaginationListFieldsBean> paginated = new PaginatedListVHBean<>();
        // Only currentPage changes between calls; start stays 0 and limit 100.
        paginated.setCurrentPage(index);
        paginated.setStart(0);
        paginated.setLimit(100);
        paginated.setFields(getPaginationListFieldsBeans());
        return paginated;
    }

    private void desativaBotoes(Boolean desativar) {
        assinar.setDisable(desativar);
        pesquisar.setDisable(desativar);
        paginacao.setDisable(desativar);
        limpar.setDisable(desativar);
        carimbo.setDisable(desativar);
        sair.setDisable(desativar);
    }

    /**
     * Builds the four filters in a fixed order: system and document type by id, situação by its
     * value, then the operator's id; an unselected combo sends a null value.
     */
    private List<PaginationListFieldsBean> getPaginationListFieldsBeans() {
        PaginationListFieldsBean sistema = new PaginationListFieldsBean();
        PaginationListFieldsBean documentoTipo = new PaginationListFieldsBean();
        PaginationListFieldsBean situacao = new PaginationListFieldsBean();
        PaginationListFieldsBean dtPessoa = new PaginationListFieldsBean();

        sistema.setName(DocumentosAssinaturaController.SISTEMA);
        sistema.setValue(Objects.isNull(this.comboSistema.getSelectionModel().getSelectedItem())
                ? null
                : String.valueOf(this.comboSistema.getSelectionModel().getSelectedItem().getId()));

        documentoTipo.setName(DocumentosAssinaturaController.TIPO_DOCUMENTO);
        documentoTipo.setValue(Objects.isNull(this.comboDocumento.getSelectionModel().getSelectedItem())
                ? null
                : String.valueOf(this.comboDocumento.getSelectionModel().getSelectedItem().getId()));

        situacao.setName(DocumentosAssinaturaController.SITUACAO);
        situacao.setValue(Objects.isNull(this.comboSituacao.getSelectionModel().getSelectedItem())
                ? null
                : String.valueOf(this.comboSituacao.getSelectionModel().getSelectedItem().getValue()));

        dtPessoa.setName(DocumentosAssinaturaController.DT_PESSOA);
        dtPessoa.setValue(getOperador().getDtPessoa());

        List<PaginationListFieldsBean> listVHBeans = new ArrayList<>();
        listVHBeans.add(0, sistema);
        listVHBeans.add(1, documentoTipo);
        listVHBeans.add(2, situacao);
        listVHBeans.add(3, dtPessoa);

        return  listVHBeans;
    }

    public void setComboSituacao() {
        // Lists all SituacaoEnum constants in declaration order, and the first one becomes the
        // default filter.
        comboSituacao.setItems(FXCollections.observableArrayList(new ArrayList<>(EnumSet.allOf(SituacaoEnum.class))));
        comboSituacao.getSelectionModel().selectFirst();
    }

    public void setComboTipoDocumento() {
        comboDocumento.setItems(FXCollections.observableArrayList(documentosService.listarTiposDocumento()));
    }

    @FXML
    private void limpar() {
        // Clears both optional filters, resets situação to its first item and runs a new search.
        comboDocumento.getSelectionModel().clearSelection();
        comboSistema.getSelectionModel().clearSelection();
        comboSituacao.getSelectionModel().selectFirst();
        pesquisar();
    }

    @FXML
    private void sair() {
        // Temp files are removed before exiting; System.exit also runs the shutdown hooks, so a
        // document still marked as locked is released.
        limparArquivos();
        Platform.exit();
        System.exit(0); //garantia
    }

    @Override
    public void setApp(MainApp app) {
        setMain(app);
    }

    public void setComboSistema() {
        comboSistema.setItems(FXCollections.observableArrayList(documentosService.listarSistemas()));
    }

    @FXML
    private void setCarimbo() {
        carimbo.selectedProperty().addListener((observable, oldValue, newValue) -> carimbo.setSelected(newValue));
    }

}
