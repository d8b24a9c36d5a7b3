/*
 * Calls the document service's REST endpoints to list documents, document types and systems, fetch
 * a DocFlow PDF, read one document, update a signature status and save a batch of documents. Each
 * call builds its URL from the Util.getUrlApi base plus a path constant, sends it through
 * ClientRest with the map from header(), and parses the reply with Gson. The three listings and
 * the PDF download share the count field to retry connection errors up to five times, two seconds
 * apart. After giving up, a listing shows an alert and returns an empty result, while the download
 * throws InfraException. Saving a batch recovers by asking whether the first document was already
 * signed before resending.
 */
package br.gov.go.detran.sad.impl;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.rs.wso2.OAuthUtils;
import br.gov.go.detran.sad.bean.SalvarDocumentoBean;
import br.gov.go.detran.sad.enumerador.EnumAPI;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.model.ClienteResponse;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.model.PaginatedListVH;
import br.gov.go.detran.sad.model.ServicoSistema;
import br.gov.go.detran.sad.model.TipoDocumento;
import br.gov.go.detran.sad.repository.DocumentosRepository;
import br.gov.go.detran.sad.util.ClientRest;
import br.gov.go.detran.sad.util.ConexaoUtil;
import br.gov.go.detran.sad.util.EtapasUtil;
import br.gov.go.detran.sad.util.MensagensUtil;
import br.gov.go.detran.sad.util.Tracer;
import br.gov.go.detran.sad.util.Util;
import br.gov.go.detran.sad.util.Wso2Util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

public class DocumentosRepositoryImpl extends EtapasUtil implements DocumentosRepository {

    /**
     * The person id is appended after the equals sign as given, with no URL encoding.
     */
    private static final String SALVAR_MULTIPLOS_DOCUMENTOS = "/v1/sad/documentos?dtPessoa=";
    private static final String LISTAR_DOCUMENTOS_PAGINADO = "/v1/sad/listarDocumentos";
    private static final String LISTAR_TIPOS_DOCUMENTOS = "/v1/sad/listarTiposDocumentos";
    /**
     * Both placeholders are filled by String.format; isDocumentoAssinado always passes 0 as the
     * origin service.
     */
    private static final String CONSULTAR_DOCUMENTO = "/v1/sad/consultarDocumento?identificacaoDocumento=%s&servicoOrigem=%s";
    /**
     * Only a query string: ClientRest.getFile receives it together with EnumAPI.DOCFLOW.
     */
    private static final String DOCFLOW = "?userLogin=getran&idDocflow=";
    private static final String SISTEMAS = "/sistema/listarSistemas";
    /**
     * The trailing slash lets the document id follow as a path segment, then the status ordinal as
     * the next one.
     */
    private static final String ATUALIZAR_STATUS_ASSINATURA = "/v1/sad/atualizarStatusAssinatura/";
    private static final String CONSULTAR_DOCUMENTO_SAD = "/v1/sad/consultarDocumento/";

    /**
     * Passed to Tracer as the origin of each traced error.
     */
    private static final String LOCAL = DocumentosRepositoryImpl.class.getName();
    /**
     * Every method of this instance shares this retry budget. A call that meets a connection error
     * starts it again at 5, each retry spends one, and it goes back to 5 when the call gives up.
     */
    private long count = 5;
    private final Gson gson = new Gson();

    @Override
	public PaginatedListVH<Documentos> listarDocumentos(PaginatedListVHBean<PaginationListFieldsBean> pagination) {
        Type type = new TypeToken<PaginatedListVH<Documentos>>() {
        }.getType();
        String url = Util.getUrlApi(EnumAPI.SVD) + LISTAR_DOCUMENTOS_PAGINADO;
        try {
            // The page request goes as Java-serialized bytes, and header(false, true, false)
            // labels them multipart/form-data.
            ClienteResponse clienteResponse = ClientRest.post(url, SerializationUtils.serialize(pagination), header(false, true, false));
			return gson.fromJson(clienteResponse.getContent(), type);
        } catch (Exception e) {
            String causa = ConexaoUtil.msgException(e);
            Tracer.enviarTracerError(url, causa, LOCAL);
            // Only errors that ConexaoUtil reports as connection errors are retried; any other
            // failure goes straight to the alert.
            if (ConexaoUtil.isErrorConexao(causa)) {
                count = 5;
                while (count > 0) {
                    count--;
                    try {
                        TimeUnit.SECONDS.sleep(2L);
                        // The retries pass the API and path separately, unlike the first attempt,
                        // which posts to the full URL string.
                        ClienteResponse clienteResponse = ClientRest.post(EnumAPI.SVD, LISTAR_DOCUMENTOS_PAGINADO, SerializationUtils.serialize(pagination), header(false, true, false));
						return gson.fromJson(clienteResponse.getContent(), type);
					} catch (Exception e1) {
                        Tracer.enviarTracerError(url, ConexaoUtil.msgException(e1), LOCAL);
                    }
                }
            }
            // The alert shows the first exception, not the last retry's; the caller then gets an
            // empty page instead of an error.
            getAlertaException().mostrarException(e, MensagensUtil.MSG_ASSINADOR);
            count = 5;
            return new PaginatedListVH<>();
        }
    }

    @Override
	public List<TipoDocumento> listarTiposDocumento() {
        String url = Util.getUrlApi(EnumAPI.SVD) + LISTAR_TIPOS_DOCUMENTOS;
        try {
            ClienteResponse clienteResponse = ClientRest.get(url, header(false, false, true));
			// Gson reads a JSON array, and Arrays.asList wraps it in a fixed-size list.
			return Arrays.asList(gson.fromJson(clienteResponse.getContent(), TipoDocumento[].class));
        } catch (Exception e) {
            String causa = ConexaoUtil.msgException(e);
            Tracer.enviarTracerError(url, causa, LOCAL);
            if (ConexaoUtil.isErrorConexao(causa)) {
                count = 5;
                while (count > 0) {
                    count--;
                    try {
                        TimeUnit.SECONDS.sleep(2L);
                        ClienteResponse clienteResponse = ClientRest.get(url, header(false, false, true));
						return Arrays.asList(gson.fromJson(clienteResponse.getContent(), TipoDocumento[].class));
					} catch (Exception e1) {
                        Tracer.enviarTracerError(url, ConexaoUtil.msgException(e1), LOCAL);
                    }
                }
            }
            getAlertaException().mostrarException(e, MensagensUtil.MSG_ASSINADOR);
            count = 5;
            // The caller cannot tell a failed call from an empty list of types.
            return Collections.emptyList();
        }
    }

    @Override
	public ClienteResponse downloadPdfDocFlow(Long idDocflow) {
        // A failure whose message contains this status text counts as an unavailable document
        // rather than an error.
        final String NOT_FOUND = "406";
        String url = DOCFLOW + idDocflow;
        try {
            return ClientRest.getFile(EnumAPI.DOCFLOW, url, header(true, false, false));
        } catch (Exception e) {
            String causa = ConexaoUtil.msgException(e);
            Tracer.enviarTracerError(Util.getUrlApi(EnumAPI.DOCFLOW) + url, causa, LOCAL);
            // This test runs before the connection-error test, so an unavailable document is
            // answered at once with a 400 response and no retries.
            if (e.getMessage().contains(NOT_FOUND)) {
                return new ClienteResponse(400, MensagensUtil.DOC_INDISPONIVEL);
            }
            if (ConexaoUtil.isErrorConexao(causa)) {
                count = 5;
                while (count > 0) {
                    count--;
                    try {
                        TimeUnit.SECONDS.sleep(2L);
                        return ClientRest.getFile(EnumAPI.DOCFLOW, url, header(true, false, false));
                    } catch (Exception ex) {
                        Tracer.enviarTracerError(Util.getUrlApi(EnumAPI.DOCFLOW) + url, ConexaoUtil.msgException(ex), LOCAL);
                    }
                }
            }
            count = 5;
            // Unlike the listings, the download shows no alert; the original exception is wrapped
            // and thrown.
            throw new InfraException(e);
        }
    }

    @Override
	public List<ServicoSistema> listarSistemas() {
        String url = Util.getUrlApi(EnumAPI.SCA) + SISTEMAS;
        try {
            ClienteResponse clienteResponse = ClientRest.get(url, header(false, false, true));
			return Arrays.asList(gson.fromJson(clienteResponse.getContent(), ServicoSistema[].class));
        } catch (Exception e) {
            String causa = ConexaoUtil.msgException(e);
            Tracer.enviarTracerError(url, causa, LOCAL);
            if (ConexaoUtil.isErrorConexao(causa)) {
                count = 5;
                while (count > 0) {
                    count--;
                    try {
                        TimeUnit.SECONDS.sleep(2L);
                        ClienteResponse clienteResponse = ClientRest.get(url, header(false, false, true));
						return Arrays.asList(gson.fromJson(clienteResponse.getContent(), ServicoSistema[].class));
					} catch (Exception e1) {
                        Tracer.enviarTracerError(url, ConexaoUtil.msgException(e1), LOCAL);
                    }
                }
            }
            getAlertaException().mostrarException(e, MensagensUtil.MSG_ASSINADOR);
            count = 5;
            return Collections.emptyList();
        }
    }

    @Override
	public void atualizarStatusAssinatura(Long idDocumento, EnumSituacaoAssinaturaMultipla enumSituacaoAssinaturaMultipla,
											 String dtPessoa, String motivo, String causa) {
        // The status goes as the enum ordinal, so reordering EnumSituacaoAssinaturaMultipla
        // changes the number sent. Each query value goes through codificar.
        String url = Util.getUrlApi(EnumAPI.SVD) + ATUALIZAR_STATUS_ASSINATURA + idDocumento
                + "/" + enumSituacaoAssinaturaMultipla.ordinal()
                + "?dtPessoa=" + codificar(dtPessoa)
                + "&versao=" + codificar(Util.getUrlApi(EnumAPI.VERSION))
                + "&motivo=" + codificar(motivo)
                + "&causa=" + codificar(causa);
        try {
            // The response is ignored, and there is no retry: any failure is wrapped in
            // InfraException.
            ClientRest.get(url, header(false, false, false));
        } catch (Exception e) {
            throw new InfraException(e);
        }
    }

    // Codifica o valor para uso em parametro de URL; nulo vira vazio.
    private static String codificar(String valor) {
        if (valor == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as plus and escapes reserved characters, so "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // With an unsupported charset the parameter is sent empty, the same as for null.
            return "";
        }
    }

    @Override
	public Documentos consultarDocumentoAtualizado(Long idDocumento) {
        String url = Util.getUrlApi(EnumAPI.SVD) + CONSULTAR_DOCUMENTO_SAD + idDocumento;
        try {
            Type type = new TypeToken<Documentos>() {
            }.getType();
            // No retry here; every failure reaches the caller as InfraException.
            ClienteResponse clienteResponse = ClientRest.get(url, header(false, false, false));
			return gson.fromJson(clienteResponse.getContent(), type);
        } catch (Exception e) {
            throw new InfraException(e);
        }
    }

    @Override
	public void salvarMultiplosArquivos(List<SalvarDocumentoBean> bean, String dtPessoa) {
        // A failed retry whose message contains this text is taken as a document that is already
        // signed, and the method returns quietly.
        String DOCUMENTO_JA_ASSINADO = "CPF";
        String url = Util.getUrlApi(EnumAPI.SVD) + SALVAR_MULTIPLOS_DOCUMENTOS + dtPessoa;
        try {
            ClientRest.postLote(url, new Gson().toJson(bean), header(false, false, true));
        } catch (Exception ex) {
            // Any failure of the first post leads here. The five-second pause gives the service
            // time before it is asked about the document's state.
            timerSleep();
            // Only the first document in the list is checked, so the list must have at least one
            // element. If it is already signed by this person, the batch is taken as saved and
            // nothing is resent.
            boolean assinado = isDocumentoAssinado(bean.get(0).getIdDocumento(), dtPessoa);
            if (!assinado) {
                try {
                    timerSleep();
                    // The batch is sent once more, whole. A failure other than InfraException
                    // propagates unchanged.
                    ClientRest.postLote(url, new Gson().toJson(bean), header(false, false, true));
                } catch (InfraException e) {
                    // The message checked, traced and rethrown comes from the retry, the attempt
                    // made after the first document was seen unsigned.
                    String causa = ConexaoUtil.msgException(e);
                    if (causa.contains(DOCUMENTO_JA_ASSINADO)) {
                        return;
                    }
                    Tracer.enviarTracerError(url, causa, LOCAL);
                    throw new InfraException(e);
                }
            }
        }
    }

    private void timerSleep() {
        try {
            TimeUnit.SECONDS.sleep(5L);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it; the method itself
            // returns normally.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true only when the document's signer list has an entry with this person id and a
     * non-null signing date. An InfraException from the lookup is logged and counts as not signed.
     */
    public boolean isDocumentoAssinado(Long idDocumento, String dtPessoa) {
        try {
            ClienteResponse clienteResponse = ClientRest.get(EnumAPI.SVD,
                    String.format(CONSULTAR_DOCUMENTO, idDocumento, 0L), header(false, false, true));
            Documentos documentos = gson.fromJson(clienteResponse.getContent(), Documentos.class);
            Optional<Documentos.Assinantes> first = documentos.getListaAssinantes().stream().filter(assinantes ->
                    assinantes.getDtPessoa().equals(dtPessoa)
                            && Objects.nonNull(assinantes.getDataAssinatura())).findFirst();
            return first.isPresent();
        } catch (InfraException e) {
            Util.log("IS_DOCUMENTO_ASSINADO : " + idDocumento, e);
        }
        return false;
    }

    public Map<String, String> header(boolean pdf, boolean serialize, boolean json) {
        Map<String, String> header = new HashMap<>();
        // Each call fetches the WSO2 token again and builds a new map, so no headers are shared
        // between requests.
        header.put("Authorization", OAuthUtils.getAuthorizationHeaderForAccessToken(Wso2Util.token()));
        if (pdf) {
            header.put("Accept", "text/plain");
        }
        if (serialize) {
            header.put("Content-Type", "multipart/form-data");
        }
        // json is applied last, so it overwrites the Accept set by pdf and the Content-Type set by
        // serialize; header(true, false, true) ends with a JSON Accept.
        if (json) {
            header.put("Accept", "application/json; charset=utf-8");
            header.put("Content-Type", "application/json; charset=utf-8");
        }
        return header;
    }
}
