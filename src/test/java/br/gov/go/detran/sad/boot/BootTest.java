/*
 * Unit tests for the launcher helpers. Each test redirects the boot log to a fresh temporary
 * folder through the LogBoot.PROP_DIRETORIO property. They check the launch decision table,
 * architecture and Java 8 detection, the relaunch command line and PATH, zip-entry containment,
 * the JavaFX kit failing without its jar, and where the log file is written.
 */
package br.gov.go.detran.sad.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {

    @TempDir
    Path base;

    @BeforeEach
    void moverDiretorio() {
        System.setProperty(LogBoot.PROP_DIRETORIO, base.toString());
    }

    @AfterEach
    void restaurar() {
        // Clearing the property keeps one test's folder from leaking into other tests.
        System.clearProperty(LogBoot.PROP_DIRETORIO);
    }

    @Test
    void decidirPrefereJavaFxDepoisRelancamentoDepoisVersao() {
        for (boolean java8 : new boolean[] {true, false}) {
            for (boolean relancou : new boolean[] {true, false}) {
                // With JavaFX available the answer is ABRIR for all four combinations of the java8
                // and relaunch flags.
                assertEquals(SadBootstrap.Decisao.ABRIR, SadBootstrap.decidir(true, java8, relancou));
            }
            // Without JavaFX, a process that was already relaunched fails on either Java version.
            assertEquals(SadBootstrap.Decisao.FALHA, SadBootstrap.decidir(false, java8, true));
        }
        // Without JavaFX and not yet relaunched, Java 8 borrows the kit and any other version
        // opens the assistant.
        assertEquals(SadBootstrap.Decisao.EMPRESTAR_JAVAFX, SadBootstrap.decidir(false, true, false));
        assertEquals(SadBootstrap.Decisao.ASSISTENTE, SadBootstrap.decidir(false, false, false));
    }

    @Test
    void arquiteturaEVersao() {
        assertEquals("win-x64", AmbienteJava.arquitetura("amd64"));
        assertEquals("win-x86", AmbienteJava.arquitetura("x86"));
        // A null architecture falls back to win-x86, just like x86.
        assertEquals("win-x86", AmbienteJava.arquitetura(null));
        assertTrue(AmbienteJava.ehJava8("1.8"));
        assertFalse(AmbienteJava.ehJava8("11"));
        assertFalse(AmbienteJava.ehJava8(null));
    }

    @Test
    void comandoDoRelancamentoPoeOpcoesAntesDaClasse() {
        File javaw = new File("jre/bin/java");
        File jfxrt = new File("kit/jfxrt.jar");
        File nativos = new File("kit/bin");
        // JVM options must come before -cp and the main class, and program arguments follow it.
        // The marker property tells the child process it was relaunched.
        assertEquals(Arrays.asList(javaw.getAbsolutePath(),
                "-Xbootclasspath/a:" + jfxrt.getAbsolutePath(),
                "-Djava.library.path=" + nativos.getAbsolutePath(),
                "-Dsad.boot.relancado=1", "-cp", "app.jar", Relancador.CLASSE_PRINCIPAL, "a", "b"),
                Relancador.montarComando(javaw, jfxrt, nativos, "app.jar", new String[] {"a", "b"}));

        // With no existing PATH only the native folder is used. Otherwise that folder is put in
        // front, joined with the platform path separator.
        assertEquals(nativos.getAbsolutePath(), Relancador.montarPath(nativos, null));
        assertEquals(nativos.getAbsolutePath() + File.pathSeparator + "/usr/bin",
                Relancador.montarPath(nativos, "/usr/bin"));
    }

    @Test
    void entradaDoZipNaoSaiDoDestino() throws Exception {
        File destino = base.resolve("jre").toFile();
        assertTrue(RuntimePrivado.dentroDoDestino(destino, new File(destino, "bin/java")));
        assertFalse(RuntimePrivado.dentroDoDestino(destino, new File(destino, "../fora")));
        // The sibling jre2 starts with the destination's name, so it checks that containment does
        // not rest on a plain prefix match.
        assertFalse(RuntimePrivado.dentroDoDestino(destino, new File(destino, "../jre2/x")));
    }

    @Test
    void kitSemRecursoFalhaSemMarcador() {
        // Without the jfxrt.jar resource, preparar throws an error that names the jar and writes
        // no .ok marker.
        ErroDeArranque erro = assertThrows(ErroDeArranque.class, () -> KitJavaFx.preparar("amd64"));
        assertTrue(erro.getMessage().contains("jfxrt.jar"));
        assertFalse(new File(KitJavaFx.diretorio("amd64"), ".ok").exists());
    }

    @Test
    void logVaiParaODiretorioDaPropriedade() throws Exception {
        LogBoot.escrever("decisao=ABRIR");
        // The log file is bootstrap.log inside the folder named by the property.
        assertEquals(base.resolve("bootstrap.log").toFile(), LogBoot.arquivo());
        assertTrue(new String(Files.readAllBytes(LogBoot.arquivo().toPath()), StandardCharsets.UTF_8)
                .contains("decisao=ABRIR"));
    }
}
