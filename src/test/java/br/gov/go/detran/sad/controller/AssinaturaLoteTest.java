/*
 * Runs the batch-signing task of the DocumentosAssinatura screen on two documents and checks that
 * it signs 6 and skips 116, which is expected to be locked by another signing. Both documents are
 * read through DocumentosService first. The screen is then loaded and the task started on the
 * JavaFX thread, and the test thread takes the summary text from fecharAlerta. Last, it re-reads
 * both documents and the raw SVD record: 6 must be signed, released and validly signed in DocFlow,
 * and 116 must be untouched, with no lock from this operator.
 */
package br.gov.go.detran.sad.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.go.detran.sad.ComServidorSubstituto;
import br.gov.go.detran.sad.MainApp;
import br.gov.go.detran.sad.enumerador.EnumAPI;
import br.gov.go.detran.sad.impl.DocumentosRepositoryImpl;
import br.gov.go.detran.sad.impl.ValidadorPdfRepositoryImpl;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.service.DocumentosService;
import br.gov.go.detran.sad.util.ClientRest;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;

class AssinaturaLoteTest extends ComServidorSubstituto {

    private final DocumentosService servico = new DocumentosService();

    @Test
    void loteAssinaOLiberadoEPulaOBloqueadoPorOutro() throws Exception {
        List<Documentos> lote = Arrays.asList(servico.consultarDocumentoAtualizado(6L),
                servico.consultarDocumentoAtualizado(116L));
        // Platform.runLater throws IllegalStateException when the JavaFX toolkit has not been
        // started, so this has to come before it.
        iniciarJavaFx();
        Platform.runLater(() -> {
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/DocumentosAssinatura.fxml"));
            try {
                loader.load();
            } catch (Exception e) {
                // The Runnable cannot throw checked exceptions, so the wrapper turns an FXML load
                // failure into an unchecked one. That exception is raised on the JavaFX thread,
                // not in this test thread.
                throw new IllegalStateException(e);
            }
            ((DocumentosAssinaturaController) loader.getController()).taskAssinarMultiplos(lote);
        });

        String resumo = fecharAlerta();
        assertTrue(resumo.startsWith("Assinatura(s) Realizada(s) 1\n"), resumo);
        assertTrue(resumo.contains("Bloqueados por outra assinatura em andamento (1):\n - 116 - Ofício"), resumo);
        assertTrue(resumo.contains("acione o suporte"), resumo);

        Documentos assinado = servico.consultarDocumentoAtualizado(6L);
        // 0 is the released state: in DocumentosRepositoryTest a LIBERADO update gives 0 and a
        // BLOQUEADO update gives 1.
        assertEquals(0L, assinado.getSituacaoAssinatura().longValue());
        assertNotNull(assinado.getListaAssinantes().get(0).getDataAssinatura());
        assertTrue(svd(6L).contains("CONCLUSAO"));
        // No assertion is needed here: validaAssinatura throws ValidationException for an unsigned
        // or altered PDF, as AssinaturaTest checks, so the file stored under DocFlow id 5006 must
        // carry a valid signature.
        new ValidadorPdfRepositoryImpl().validaAssinatura(servico.downloadPdfDocFlow(5006L).getFile());

        Documentos bloqueado = servico.consultarDocumentoAtualizado(116L);
        // Still 1, the locked value, because the batch left the other holder's lock in place.
        assertEquals(1L, bloqueado.getSituacaoAssinatura().longValue());
        assertNull(bloqueado.getListaAssinantes().get(1).getDataAssinatura());
        assertFalse(svd(116L).contains("INICIO"), "nao foi travado por este operador");
    }

    /**
     * Reads the document from the SVD endpoint as raw text, so the assertions can search it for
     * the motive words INICIO and CONCLUSAO, the same words DocumentosRepositoryTest passes to
     * atualizarStatusAssinatura.
     */
    private static String svd(Long idDocumento) {
        return ClientRest.get(EnumAPI.SVD, "/v1/sad/consultarDocumento/" + idDocumento,
                new DocumentosRepositoryImpl().header(false, false, false)).getContent();
    }
}
