package br.gov.go.detran.sad.boot;

import java.io.File;

/**
 * Fatos sobre a JVM em uso e o caminho do executavel que a abriga.
 *
 * <p>Concentra as regras pequenas e verificaveis — a arquitetura do kit
 * compativel, a deteccao do JavaFX e a localizacao do binario de arranque.
 *
 * <p>A classe do JavaFX e localizada por reflexao, sem <em>link</em> direto,
 * para que a ausencia dela seja apenas um {@code false}.
 */
public final class AmbienteJava {

    /** Classe publica que so existe na JRE que traz o JavaFX. */
    public static final String CLASSE_JAVAFX = "javafx.application.Application";

    private AmbienteJava() { }

    /**
     * O kit acompanha a arquitetura da JVM do processo.
     *
     * @param osArch valor de <code>os.arch</code>
     * @return o identificador da arquitetura do componente compativel
     */
    public static String arquitetura(String osArch) {
        // Any value containing "64", such as amd64 or x86_64, maps to win-x64. Null and every
        // other value fall back to win-x86.
        return osArch != null && osArch.contains("64") ? "win-x64" : "win-x86";
    }

    /**
     * @param specVersion o conteudo de <code>java.specification.version</code>
     * @return {@code true} quando a versao e exatamente <code>1.8</code>
     */
    public static boolean ehJava8(String specVersion) {
        // Only the exact string "1.8" counts. "9", "11" and null all give false.
        return "1.8".equals(specVersion);
    }

    /**
     * @return {@code true} se o JavaFX esta acessivel para esta JVM
     */
    public static boolean temJavaFx() {
        try {
            // Passing false loads the class without running its static initializers, so the check
            // starts no JavaFX machinery.
            Class.forName(CLASSE_JAVAFX, false, AmbienteJava.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            /* NoClassDefFoundError e afins nao herdam de Exception. */
            return false;
        }
    }

    /**
     * Prefere o <code>javaw.exe</code> — sem console, portanto sem janela preta
     * piscando — e recorre ao <code>java</code> quando ele nao existe.
     *
     * @param javaHome o diretorio da JRE
     * @return o executavel
     */
    public static File javaw(String javaHome) {
        File bin = new File(javaHome, "bin");
        File javaw = new File(bin, "javaw.exe");
        // Only javaw.exe is checked. The fallback is returned without checking that it exists.
        return javaw.isFile() ? javaw : new File(bin, "java");
    }
}
