package br.gov.go.detran.sad.boot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Ponto de entrada do jar. Verifica se o JavaFX esta disponivel no runtime
 * corrente e decide entre abrir a aplicacao, relancar a JVM com o JavaFX
 * emprestado (Java 8) ou abrir o {@link AssistenteRuntime}.
 */
public final class SadBootstrap {

    private SadBootstrap() {
    }

    /** O que fazer a partir do ambiente Java detectado. */
    public enum Decisao {
        /** O JavaFX ja esta disponivel: abre a aplicacao diretamente. */
        ABRIR,
        /** Java 8 sem JavaFX: prepara o componente e relanca a JVM com ele. */
        EMPRESTAR_JAVAFX,
        /** Sem JavaFX e fora do Java 8: abre o assistente. */
        ASSISTENTE,
        /** O processo ja foi relancado e ainda nao encontrou o JavaFX. */
        FALHA
    }

    /**
     * A decisao em si, pura: depende apenas de o JavaFX estar presente, de o
     * runtime ser Java 8 e de o processo ja ter sido relancado.
     */
    public static Decisao decidir(boolean temFx, boolean java8, boolean jaRelancou) {
        // The order of checks matters. JavaFX being present always wins, even in the relaunched
        // process. Being relaunched is checked before the version, so a relaunched process never
        // asks to relaunch again. For example, decidir(false, true, true) gives FALHA, not
        // EMPRESTAR_JAVAFX.
        if (temFx) {
            return Decisao.ABRIR;
        }
        if (jaRelancou) {
            return Decisao.FALHA;
        }
        return java8 ? Decisao.EMPRESTAR_JAVAFX : Decisao.ASSISTENTE;
    }

    public static void main(String[] args) {
        boolean temFx = AmbienteJava.temJavaFx();
        boolean java8 = AmbienteJava.ehJava8(System.getProperty("java.specification.version"));
        // Propriedade presente apenas no processo relancado; impede relancar de novo.
        boolean jaRelancou = System.getProperty(Relancador.PROP_RELANCADO) != null;

        Decisao decisao = decidir(temFx, java8, jaRelancou);
        LogBoot.escrever("java.runtime.version=" + System.getProperty("java.runtime.version")
                + " os.arch=" + System.getProperty("os.arch")
                + " java.home=" + System.getProperty("java.home")
                + " javafx=" + temFx
                + " relancado=" + jaRelancou
                + " decisao=" + decisao);

        try {
            switch (decisao) {
                case ABRIR:
                    abrirAplicacao(args);
                    return;

                case EMPRESTAR_JAVAFX:
                    emprestarJavaFx(args);
                    return;

                case ASSISTENTE:
                    AssistenteRuntime.abrir(args, null);
                    return;

                // Only FALHA reaches here. The message points the user to the boot log file.
                default:
                    AssistenteRuntime.abrir(args,
                            "O componente JavaFX foi preparado, mas a aplica\u00e7\u00e3o continuou sem encontr\u00e1-lo.\n"
                                    + "\n"
                                    + "Registro em "
                                    + LogBoot.arquivo());
                    return;
            }
        } catch (Throwable t) {
            LogBoot.escrever("falha no arranque", t);
            AssistenteRuntime.abrir(args, "Falha ao preparar o ambiente: " + t);
        }
    }

    private static void abrirAplicacao(String[] args) throws ReflectiveOperationException {
        // A classe principal e carregada por reflexao, sem referencia estatica a partir do bootstrap.
        Class<?> mainApp = Class.forName(Relancador.CLASSE_PRINCIPAL);
        Method main = mainApp.getMethod("main", String[].class);
        // The args array is wrapped in Object[] so invoke passes it as the single String[]
        // parameter instead of spreading it as varargs.
        main.invoke(null, new Object[]{args});
    }

    /**
     * The JavaFX kit is prepared for the current os.arch. The new process gets javaw from this
     * java.home, the kit's jfxrt jar, its natives directory, this artifact's path and the same
     * args.
     */
    private static void emprestarJavaFx(String[] args) throws ErroDeArranque, IOException {
        File kit = KitJavaFx.preparar(System.getProperty("os.arch"));
        File nativos = KitJavaFx.diretorioNativos(kit);

        List<String> comando = Relancador.montarComando(
                AmbienteJava.javaw(System.getProperty("java.home")),
                KitJavaFx.jfxrtJar(kit),
                nativos,
                Relancador.caminhoDoArtefato(),
                args
        );

        LogBoot.escrever("relancando: " + comando);
        Relancador.disparar(comando, nativos);

        // O processo atual encerra; a aplicacao segue no processo relancado.
        System.exit(0);
    }
}
