package br.gov.go.detran.sad.boot;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monta e dispara a linha de comando com que a aplicacao sobe de novo,
 * com o kit JavaFX extraido anexado a <code>boot classpath</code> e os
 * nativos no <code>java.library.path</code>.
 */
public final class Relancador {

    /** Marca que identifica o processo relancado. */
    public static final String PROP_RELANCADO = "sad.boot.relancado";

    /** Classe principal da aplicacao. */
    public static final String CLASSE_PRINCIPAL = "br.gov.go.detran.sad.MainApp";

    private Relancador() { }

    /**
     * A linha de comando da nova JVM apoiada no kit extraido.
     *
     * @param javaw executavel que abrira a proxima JVM
     * @param jfxrtJar arquivo <code>jfxrt.jar</code> extraido do kit
     * @param nativos pasta <code>bin</code> do kit, com as bibliotecas nativas
     * @param classpath entradas do classpath
     * @param args argumentos originais do programa
     * @return a linha de comando, pronta para {@link ProcessBuilder}
     */
    public static List<String> montarComando(File javaw, File jfxrtJar, File nativos,
            String classpath, String[] args) {

        List<String> cmd = new ArrayList<>();
        cmd.add(javaw.getAbsolutePath());
        // -Xbootclasspath/a appends jfxrt.jar to the end of the boot class path, behind the JVM's
        // own classes.
        cmd.add("-Xbootclasspath/a:" + jfxrtJar.getAbsolutePath());
        cmd.add("-Djava.library.path=" + nativos.getAbsolutePath());
        // All JVM options must come before -cp and the main class. Anything after CLASSE_PRINCIPAL
        // reaches main as program arguments.
        cmd.add("-D" + PROP_RELANCADO + "=1");
        cmd.add("-cp");
        cmd.add(classpath);
        cmd.add(CLASSE_PRINCIPAL);
        if (args != null) {
            Collections.addAll(cmd, args);
        }
        return cmd;
    }

    /**
     * Localiza o que esta sendo executado agora.
     *
     * <p>Pede uma <i>URL</i> e converte por <i>URI</i> para arquivo: o caminho
     * direto deixaria <code>%20</code> literal e quebraria qualquer caminho
     * com espaco.
     *
     * @return o caminho do artefato em execucao
     * @throws ErroDeArranque se a origem nao pode ser determinada
     */
    public static String caminhoDoArtefato() throws ErroDeArranque {
        try {
            URL origem = Relancador.class.getProtectionDomain().getCodeSource().getLocation();
            // For example, file:/C:/Program%20Files/app.jar becomes C:\Program Files\app.jar. For
            // a classes folder, this gives the folder.
            return new File(origem.toURI()).getAbsolutePath();
        } catch (Exception e) {
            throw new ErroDeArranque("nao foi possivel localizar o proprio artefato", e);
        }
    }

    /**
     * Coloca a pasta de nativos na frente do <code>PATH</code> do filho.
     *
     * @param nativosKit pasta <code>bin</code> do kit
     * @param pathAtual o <code>PATH</code> atual, ou <code>null</code>
     * @return o <code>PATH</code> a ser herdado pelo filho: a pasta de nativos
     *         primeiro, o que ja estava depois.
     */
    public static String montarPath(File nativosKit, String pathAtual) {
        String base = nativosKit.getAbsolutePath();
        if (pathAtual == null || pathAtual.isEmpty()) {
            return base;
        }
        // For example, nativos C:\k\bin and PATH C:\Windows give C:\k\bin;C:\Windows on Windows.
        return base + File.pathSeparator + pathAtual;
    }

    /**
     * Executa o comando, com a pasta de nativos no <code>PATH</code> do filho.
     *
     * @param comando a linha montada por {@link #montarComando}
     * @param nativosKit a pasta de nativos que o filho deve enxergar primeiro
     * @throws IOException se a nova JVM nao sobe
     */
    public static void disparar(List<String> comando, File nativosKit) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(comando);

        Map<String, String> env = pb.environment();
        // Both spellings are tried so the existing value is kept whichever key the map holds.
        String path = env.get("PATH");
        if (path == null) {
            path = env.get("Path");
        }
        // With the kit folder first, Windows resolves the DLLs' own dependencies from the kit
        // before other copies on PATH.
        env.put("PATH", montarPath(nativosKit, path));

        // stderr is merged into stdout, and neither is read here.
        pb.redirectErrorStream(true);
        pb.start();
    }
}
