/*
 * As a subclass of ComServidorSubstituto, these tests call DocumentosService and ConexaoUtil and
 * check four things: paging of the pending list, PDF download, the lock rule of
 * atualizarStatusAssinatura, and which failures count as connection errors. The assertions rest on
 * fixed data. Document 1 starts released, 116 is locked by someone else and 119 has another
 * signer. DocFlow id 5001 has a file, while 5118 has none. travaSoQuemTravouLibera changes
 * document 1 and puts it back to released before it ends.
 */
package br.gov.go.detran.sad.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.sad.ComServidorSubstituto;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.enumerador.SituacaoEnum;
import br.gov.go.detran.sad.model.ClienteResponse;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.service.DocumentosService;
import br.gov.go.detran.sad.util.ConexaoUtil;
import br.gov.go.detran.sad.util.MensagensUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DocumentosRepositoryTest extends ComServidorSubstituto {

    private final DocumentosService servico = new DocumentosService();

    /** Os ids de uma pagina dos pendentes do operador, sem outro filtro. */
    private List<Long> pendentes(int pagina) {
        // Pages count from 1 with 100 items per page, so pendentes(2) returns items 101 onward.
        // The situacao filter carries the enum value as text, and dtPessoa carries OPERADOR.
        PaginatedListVHBean<PaginationListFieldsBean> pedido = new PaginatedListVHBean<>();
        pedido.setCurrentPage(pagina);
        pedido.setLimit(100);
        pedido.setFields(Arrays.asList(campo("servicoOrigem", null), campo("tipoDocumento", null),
                campo("situacao", String.valueOf(SituacaoEnum.PENDENTE.getValue())), campo("dtPessoa", OPERADOR)));
        return servico.listarDocumentos(pedido).getList().stream().map(Documentos::getIdDocumento)
                .collect(Collectors.toList());
    }

    private static PaginationListFieldsBean campo(String nome, String valor) {
        PaginationListFieldsBean campo = new PaginationListFieldsBean();
        campo.setName(nome);
        campo.setValue(valor);
        return campo;
    }

    @Test
    void segundaPaginaTrazOsRestantesSoDoOperador() {
        List<Long> segunda = pendentes(2);
        // With 100 items on the first page, 13 here means the operator has 113 pending documents
        // in all.
        assertEquals(13, segunda.size());
        assertTrue(segunda.containsAll(Arrays.asList(116L, 117L, 118L)));
        assertFalse(segunda.contains(119L), "documento de outro assinante");
    }

    @Test
    void downloadDevolvePdfOu400() {
        // A PDF starts with the bytes %PDF. Arrays.copyOf pads with zeros when the file is shorter
        // than 4 bytes, so a short body fails the comparison instead of throwing.
        ClienteResponse pdf = servico.downloadPdfDocFlow(5001L);
        assertEquals(200, pdf.getResponseCode());
        assertArrayEquals("%PDF".getBytes(), Arrays.copyOf(pdf.getFile(), 4));

        // A missing file is reported in the response, as code 400 with DOC_INDISPONIVEL, and not
        // as an exception. The lock calls below differ: they throw InfraException.
        ClienteResponse ausente = servico.downloadPdfDocFlow(5118L);
        assertEquals(400, ausente.getResponseCode());
        assertEquals(MensagensUtil.DOC_INDISPONIVEL, ausente.getResponseMessage());
    }

    @Test
    void travaSoQuemTravouLibera() {
        assertEquals(0L, servico.consultarDocumentoAtualizado(1L).getSituacaoAssinatura().longValue());
        // Order matters. The other operator's release must happen while this lock is held. The
        // final LIBERADO returns document 1 to 0, the state it started in.
        servico.atualizarStatusAssinatura(1L, EnumSituacaoAssinaturaMultipla.BLOQUEADO, OPERADOR, "INICIO", null);
        assertEquals(1L, servico.consultarDocumentoAtualizado(1L).getSituacaoAssinatura().longValue());
        InfraException outro = assertThrows(InfraException.class, () -> servico.atualizarStatusAssinatura(1L,
                EnumSituacaoAssinaturaMultipla.LIBERADO, "98765432100", "CONCLUSAO", null));
        // The 409 conflict status is expected inside the exception message.
        assertTrue(outro.getMessage().contains("409"));
        servico.atualizarStatusAssinatura(1L, EnumSituacaoAssinaturaMultipla.LIBERADO, OPERADOR, "CONCLUSAO", null);
        assertEquals(0L, servico.consultarDocumentoAtualizado(1L).getSituacaoAssinatura().longValue());

        // Document 116 is held by someone else, so even OPERADOR may not lock it.
        assertThrows(InfraException.class, () -> servico.atualizarStatusAssinatura(116L,
                EnumSituacaoAssinaturaMultipla.BLOQUEADO, OPERADOR, "INICIO", null));
    }

    @Test
    void soHostDesconhecidoETempoEsgotadoSaoErroDeConexao() {
        // msgException turns the exception into a message, and isErrorConexao classifies that
        // message. An unknown host or a timeout counts as a connection error. A refused connection
        // (ConnectException) and an HTTP 500 message do not.
        assertTrue(ConexaoUtil.isErrorConexao(ConexaoUtil.msgException(new InfraException(new UnknownHostException("svd")))));
        assertTrue(ConexaoUtil.isErrorConexao(ConexaoUtil.msgException(new InfraException(new SocketTimeoutException()))));
        assertFalse(ConexaoUtil.isErrorConexao(ConexaoUtil.msgException(new InfraException(new ConnectException()))));
        assertFalse(ConexaoUtil.isErrorConexao(ConexaoUtil.msgException(new InfraException("HTTP 500 : erro"))));
    }
}
