/*
 * Passes every document request unchanged to a DocumentosRepositoryImpl that the service builds
 * itself. It adds no checks, caching or conversion, so callers get the repository's results and
 * exceptions exactly as they are. Any required order of calls comes from the repository alone.
 */
package br.gov.go.detran.sad.service;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.sad.bean.SalvarDocumentoBean;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.impl.DocumentosRepositoryImpl;
import br.gov.go.detran.sad.model.ClienteResponse;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.model.PaginatedListVH;
import br.gov.go.detran.sad.model.ServicoSistema;
import br.gov.go.detran.sad.model.TipoDocumento;

import java.util.List;

public class DocumentosService {
	
	/**
	 * Built with new whenever a service is constructed, not supplied from outside. Each
	 * DocumentosService therefore owns its own repository, and it depends on the concrete class
	 * rather than the interface.
	 */
	private final DocumentosRepositoryImpl documentosRepository = new DocumentosRepositoryImpl();
	
	public PaginatedListVH<Documentos> listarDocumentos(PaginatedListVHBean<PaginationListFieldsBean> listVH){
		return documentosRepository.listarDocumentos(listVH);
	}

	public void salvarMultiplosArquivos(List<SalvarDocumentoBean> bean, String dtPessoa) {
		documentosRepository.salvarMultiplosArquivos(bean, dtPessoa);
	}

	public List<TipoDocumento> listarTiposDocumento() {
		return documentosRepository.listarTiposDocumento();
	}
	
	public List<ServicoSistema> listarSistemas() {
		return documentosRepository.listarSistemas();
	}

	public ClienteResponse downloadPdfDocFlow(Long idDocflow) {
		return documentosRepository.downloadPdfDocFlow(idDocflow);
	}

	/**
	 * Arguments keep the same order, and none is checked here, so null values reach the repository
	 * as given.
	 */
	public void atualizarStatusAssinatura(Long idDocumento, EnumSituacaoAssinaturaMultipla enumSituacaoAssinaturaMultipla,
			String dtPessoa, String motivo, String causa) {
		
		documentosRepository.atualizarStatusAssinatura( idDocumento, enumSituacaoAssinaturaMultipla, dtPessoa, motivo, causa);		
	}

	public Documentos consultarDocumentoAtualizado(Long idDocumento) {
		return documentosRepository.consultarDocumentoAtualizado(idDocumento);
	}


}
