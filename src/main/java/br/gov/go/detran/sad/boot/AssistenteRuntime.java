/*
 * Shows a Swing window with either a given failure message or a diagnostic of the running JVM.
 * Clicking Avançar starts a worker thread that asks RuntimePrivado to download, verify and extract
 * a private runtime. Stage names and percentages are posted back to the progress bar on the event
 * thread. The worker then starts a new JVM from that runtime with the relaunch marker, the same
 * artifact, the main class and the original arguments, and exits this process. On any failure it
 * logs the error, shows it with the log path and re-enables the button, so the user can retry.
 */
package br.gov.go.detran.sad.boot;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Janela do assistente de primeira execucao.
 *
 * <p>Usa apenas <code>javax.swing</code>, e nao o JavaFX, porque e aberta
 * justamente quando o JavaFX falta.
 */
public final class AssistenteRuntime {

    private AssistenteRuntime() { }

    /**
     * Agenda a abertura do assistente na thread de eventos do Swing.
     *
     * @param args argumentos originais do programa, repassados ao relancamento
     * @param mensagemDeFalha o que deu errado, quando o arranque ja havia
     *        falhado; <code>null</code> para a orientacao de primeira execucao
     */
    public static void abrir(String[] args, String mensagemDeFalha) {
        try {
            // Set before any component exists, so the window built later picks up the native look;
            // on failure the default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignorada) {
            /* Sem a aparencia nativa, o assistente segue no aspecto padrao do Java. */
        }

        try {
            // Swing components must be built on the event thread, so abrir returns at once and the
            // window appears later.
            SwingUtilities.invokeLater(() -> montarJanela(args, mensagemDeFalha));
        } catch (Exception e) {
            LogBoot.escrever("não foi possível abrir o assistente", e);
        }
    }

    /* ------------------------------------------------------------------ UI --- */

    private static void montarJanela(String[] args, String mensagemDeFalha) {
        JFrame janela = new JFrame("Assinador Digital - Orgao Exemplo");
        // Closing the window ends the whole process, including a worker thread that is still
        // downloading.
        janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        janela.setSize(600, 340);
        janela.setLocationRelativeTo(null);

        JTextArea texto = new JTextArea();
        texto.setEditable(false);
        texto.setLineWrap(true);
        texto.setWrapStyleWord(true);
        texto.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        texto.setFont(new Font("SansSerif", Font.PLAIN, 13));
        // A null message means first-run guidance, so the JVM diagnostic is shown instead.
        texto.setText(mensagemDeFalha != null ? mensagemDeFalha : diagnostico());

        JProgressBar barra = new JProgressBar(0, 100);
        barra.setStringPainted(true);
        // Hidden until Avançar is pressed, since there is no progress to show before then.
        barra.setVisible(false);

        final JButton avancar = new JButton("Avançar");
        JButton copiar = new JButton("Copiar diagnóstico");

        // Copies whatever the text area holds at that moment, which after a failure is the error
        // report, not the first diagnostic.
        copiar.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(texto.getText()), null));

        avancar.addActionListener(e -> {
            // Disabling the button first prevents a second concurrent download. The work runs off
            // the event thread so the window keeps repainting.
            avancar.setEnabled(false);
            barra.setVisible(true);
            new Thread(() -> preparar(args, texto, barra, avancar), "assistente-runtime").start();
        });

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        rodape.add(copiar);
        rodape.add(avancar);

        JPanel centro = new JPanel(new BorderLayout());
        centro.add(new JScrollPane(texto), BorderLayout.CENTER);
        centro.add(barra, BorderLayout.SOUTH);

        janela.getContentPane().add(centro, BorderLayout.CENTER);
        janela.getContentPane().add(rodape, BorderLayout.SOUTH);
        janela.setVisible(true);
    }

    private static void preparar(final String[] args, final JTextArea texto,
            final JProgressBar barra, final JButton avancar) {
        try {
            File javaHome = RuntimePrivado.baixarEExtrair(new RuntimePrivado.Progresso() {
                @Override
                public void etapa(String nome) {
                    // These callbacks arrive on the worker thread, so every bar update is posted
                    // to the event thread.
                    SwingUtilities.invokeLater(() -> barra.setString(nome));
                }

                @Override
                public void avanco(long lidos, long total) {
                    // A total of -1 (no length from the server) leaves the bar unchanged. The
                    // product uses long arithmetic, so 25,000,000 of 100,000,000 bytes gives 25
                    // without overflow.
                    if (total > 0) {
                        final int pct = (int) (lidos * 100 / total);
                        SwingUtilities.invokeLater(() -> barra.setValue(pct));
                    }
                }
            });
            relancarComRuntimePrivado(javaHome, args);
            // Reached only after the child JVM was started. The child is not waited on, so this
            // process can end right away.
            System.exit(0);
        } catch (Exception erro) {
            LogBoot.escrever("falha no assistente", erro);
            SwingUtilities.invokeLater(() -> {
                barra.setVisible(false);
                texto.setText("Não foi possível preparar o ambiente.\n\n"
                        + erro + "\n\n"
                        + "Registro completo em " + LogBoot.arquivo() + "\n\n"
                        + "Use o botão Copiar diagnóstico e encaminhe ao Suporte.");
                // Re-enabled so a retry is possible; baixarEExtrair returns early if the runtime
                // is already installed.
                avancar.setEnabled(true);
            });
        }
    }

    private static String diagnostico() {
        return "O Java instalado nesta estação não traz o componente JavaFX, "
                + "exigido pelo Assinador Digital.\n\n"
                + "Java em uso: " + System.getProperty("java.runtime.version") + "\n"
                + "Arquitetura: " + System.getProperty("os.arch") + "\n"
                + "Local: " + System.getProperty("java.home") + "\n\n"
                + "Clique em Avançar para que o próprio Assinador prepare o que falta. "
                + "Nada será removido do seu computador, o Java atual não será alterado "
                + "e não é preciso ser administrador.";
    }

    /* ------------------------------------------------------------- relance --- */

    /**
     * Relanca a aplicacao com o executavel do runtime recem-provisionado,
     * repassando os argumentos originais.
     */
    private static void relancarComRuntimePrivado(File javaHome, String[] args)
            throws ErroDeArranque, IOException {

        List<String> cmd = new ArrayList<>();
        cmd.add(AmbienteJava.javaw(javaHome.getAbsolutePath()).getAbsolutePath());
        // Unlike Relancador.montarComando, no kit jar or library path is added; only the relaunch
        // marker.
        cmd.add("-D" + Relancador.PROP_RELANCADO + "=1");
        cmd.add("-cp");
        // Throws ErroDeArranque if the artifact location cannot be resolved, which lands in the
        // catch of preparar.
        cmd.add(Relancador.caminhoDoArtefato());
        cmd.add(Relancador.CLASSE_PRINCIPAL);
        if (args != null) {
            Collections.addAll(cmd, args);
        }

        LogBoot.escrever("relancando com runtime privado: " + cmd);
        // The child's output is neither read nor redirected here.
        new ProcessBuilder(cmd).start();
    }
}
