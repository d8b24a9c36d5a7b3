package br.gov.go.detran.sad;

import br.gov.go.detran.sad.util.Util;
import br.gov.go.detran.substituto.ServidorSubstituto;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Cada classe de teste ganha um servidor substituto novo, com os dados iniciais. */
public abstract class ComServidorSubstituto {

    public static final String OPERADOR = "12345678909";

    private static ServidorSubstituto servidor;

    @BeforeAll
    static void iniciarServidor() throws Exception {
        System.setProperty(Util.PROP_CONFIGURACAO, "stubs/sad-substituto.properties");
        servidor = new ServidorSubstituto(ServidorSubstituto.PORTA, ServidorSubstituto.DADOS);
    }

    @AfterAll
    static void pararServidor() {
        servidor.parar();
    }
}
