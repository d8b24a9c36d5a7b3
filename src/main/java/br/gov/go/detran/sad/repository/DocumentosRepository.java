/*
 * Declares the document operations the rest of the code relies on: saving several files for one
 * dtPessoa, paging through documents, listing document types and systems, fetching a PDF by
 * DocFlow id, and changing or re-reading a document's signature situation.
 */
package br.gov.go.detran.sad.repository;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.sad.bean.SalvarDocumentoBean;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.model.ClienteResponse;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.model.PaginatedListVH;
import br.gov.go.detran.sad.model.ServicoSistema;
import br.gov.go.detran.sad.model.TipoDocumento;

import java.util.List;

import org.json.simple.parser.ParseException;

public interface DocumentosRepository {
	
	public void salvarMultiplosArquivos(List<SalvarDocumentoBean> bean, String dtPessoa);
	
	public PaginatedListVH<Documentos> listarDocumentos(PaginatedListVHBean<PaginationListFieldsBean> listVH);

	public List<TipoDocumento> listarTiposDocumento();

	/**
	 * Declares ParseException from json-simple, so callers must handle a failed JSON parse.
	 */
	public ClienteResponse downloadPdfDocFlow(Long idDocflow) throws ParseException;

	public List<ServicoSistema> listarSistemas();

	/**
	 * Both motivo and causa go with the new situation value, and dtPessoa is passed as in
	 * salvarMultiplosArquivos.
	 */
	public void atualizarStatusAssinatura(Long idDocumento, EnumSituacaoAssinaturaMultipla enumSituacaoAssinaturaMultipla, String dtPessoa, String motivo, String causa);

	public Documentos consultarDocumentoAtualizado(Long idDocumento);

}
