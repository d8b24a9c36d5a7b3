package br.gov.go.detran.sad.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registro de falhas antes de a aplicacao existir.
 *
 * <p>O diretorio base tambem e usado pelo kit JavaFX e pelo runtime privado.
 * Fica em <code>LOCALAPPDATA</code> (ou na pasta do utilizador), onde se
 * escreve sem privilegios de administrador.
 */
public final class LogBoot {

    /**
     * Propriedade que substitui o diretorio base.
     */
    public static final String PROP_DIRETORIO = "sad.boot.dir";

    private LogBoot() { }

    /**
     * Diretorio do bootstrap, criado se preciso.
     *
     * @return o diretorio onde o bootstrap guarda o log e o runtime privado
     */
    public static File diretorioBase() {
        String forcado = System.getProperty(PROP_DIRETORIO);
        File dir;
        // An empty property value is ignored, like an unset one.
        if (forcado != null && forcado.length() > 0) {
            dir = new File(forcado);
        } else {
            File raiz;
            String local = System.getenv("LOCALAPPDATA");
            // Without LOCALAPPDATA the user's home is used, giving for example
            // <home>\Detran\SAD-Assinador.
            if (local != null && local.length() > 0) {
                raiz = new File(local);
            } else {
                raiz = new File(System.getProperty("user.home"));
            }
            dir = new File(new File(raiz, "Detran"), "SAD-Assinador");
        }
        if (!dir.isDirectory()) {
            // The mkdirs result is ignored. If it fails, later writes fail, and escrever swallows
            // that.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @return o arquivo de log do bootstrap
     */
    public static File arquivo() {
        // Recomputed on each call, so changing the property after startup moves the log.
        return new File(diretorioBase(), "bootstrap.log");
    }

    /**
     * Acrescenta uma linha ao log, com data e, se houver, o rastro da excecao.
     *
     * <p>Nunca lanca: perder o registro e menos grave do que mascarar a falha
     * original com uma segunda excecao.
     *
     * @param mensagem o que aconteceu, em uma linha
     * @param erro a excecao associada, ou <code>null</code>
     */
    public static synchronized void escrever(String mensagem, Throwable erro) {
        // The method is synchronized so lines from the event thread and the worker thread do not
        // interleave. The file is opened in append mode and closed after every line, so each entry
        // reaches disk even if the process exits right after.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(arquivo(), true), StandardCharsets.UTF_8));
            try {
                String carimbo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                out.println(carimbo + "  " + mensagem);
                if (erro != null) {
                    erro.printStackTrace(out);
                }
            } finally {
                out.close();
            }
        } catch (Exception ignorado) {
            /* ja estamos numa cadeia de fallback: nao ha para onde escrever. */
        }
    }

    /**
     * Acrescenta uma linha ao log, sem excecao associada.
     *
     * @param mensagem o que aconteceu, em uma linha
     */
    public static void escrever(String mensagem) {
        escrever(mensagem, null);
    }
}
