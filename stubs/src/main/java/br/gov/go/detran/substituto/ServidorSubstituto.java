package br.gov.go.detran.substituto;

import br.gov.go.detran.core.bean.PaginatedListVHBean;
import br.gov.go.detran.core.bean.PaginationListFieldsBean;
import br.gov.go.detran.sad.enumerador.EnumSituacaoAssinaturaMultipla;
import br.gov.go.detran.sad.enumerador.SituacaoEnum;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.IOUtils;

/**
 * Substituto, nesta maquina, dos servicos do Detran que o Assinador chama e que aqui nao existem:
 * o emissor de token WSO2, o SVD (documentos a assinar, travas, envio do assinado), o DOCFLOW (os
 * PDFs) e o SCA (sistemas). Guarda tudo em memoria, a partir de stubs/dados-substituto.csv; os PDFs
 * sao gerados ao iniciar. Escuta so em localhost.
 *
 * <p>Uso: java -cp target/sad-assinador.jar br.gov.go.detran.substituto.ServidorSubstituto [porta] [dados]
 */
public class ServidorSubstituto {

    public static final int PORTA = 8089;
    public static final String DADOS = "stubs/dados-substituto.csv";

    /**
     * Chave com que o emissor assina os tokens: o token e "id.assinatura", e vale para qualquer
     * instancia, antes ou depois de um reinicio, como num emissor que nao esquece o que emitiu.
     */
    private static final String CHAVE_TOKEN = "servidor-substituto";
    private static final String SVD = "/svd/v1/sad/";

    private final Map<Long, String> sistemas = new LinkedHashMap<>();
    private final Map<Long, String> tipos = new LinkedHashMap<>();
    private final Map<Long, Documento> documentos = new LinkedHashMap<>();
    private final Map<String, byte[]> arquivos = new HashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;

    public ServidorSubstituto(int porta, String dados) throws IOException, DocumentException {
        carregar(dados);
        http = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA;
        new ServidorSubstituto(porta, args.length > 1 ? args[1] : DADOS);
        System.out.println("Servidor substituto em http://localhost:" + porta);
    }

    public void parar() {
        http.stop(0);
    }

    /* ---------------------------------------------------------------- dados --- */

    /** O documento como o SVD o guarda; o JSON devolvido e este objeto. */
    static class Documento {
        Long idDocumento;
        String descNome;
        String descServicoOrigem;
        String dataInclusao;
        String dataFinalAssinatura;
        Long docFlow;
        long situacaoAssinatura;
        int qtsPessoasAssinados;
        Integer posicaoCarimbo;
        List<Assinante> listaAssinantes = new ArrayList<>();
        long servicoOrigem;
        long tipoDocumento;
        String bloqueadoPor;
        List<String> historico = new ArrayList<>();

        Assinante assinante(String cpf) {
            return listaAssinantes.stream().filter(a -> a.dtPessoa.equals(cpf)).findFirst().orElse(null);
        }
    }

    static class Assinante {
        String dtPessoa;
        String dataAssinatura;
    }

    private void carregar(String dados) throws IOException, DocumentException {
        for (String linha : Files.readAllLines(Paths.get(dados), StandardCharsets.UTF_8)) {
            String[] c = linha.split(";", -1);
            if (c[0].equals("S")) {
                sistemas.put(Long.valueOf(c[1]), c[2]);
            } else if (c[0].equals("T")) {
                tipos.put(Long.valueOf(c[1]), c[2]);
            } else if (c[0].equals("D")) {
                Documento d = new Documento();
                d.idDocumento = Long.valueOf(c[1]);
                d.servicoOrigem = Long.parseLong(c[3]);
                d.tipoDocumento = Long.parseLong(c[4]);
                d.descServicoOrigem = sistemas.get(d.servicoOrigem);
                d.descNome = tipos.get(d.tipoDocumento);
                d.dataInclusao = c[5];
                d.posicaoCarimbo = Integer.valueOf(c[6]);
                d.bloqueadoPor = c[7].isEmpty() ? null : c[7];
                d.situacaoAssinatura = (d.bloqueadoPor == null ? EnumSituacaoAssinaturaMultipla.LIBERADO
                        : EnumSituacaoAssinaturaMultipla.BLOQUEADO).ordinal();
                for (String a : c[8].split(",")) {
                    Assinante assinante = new Assinante();
                    String[] partes = a.split("=");
                    assinante.dtPessoa = partes[0];
                    assinante.dataAssinatura = partes.length > 1 ? partes[1] : null;
                    d.listaAssinantes.add(assinante);
                }
                d.qtsPessoasAssinados = (int) d.listaAssinantes.stream().filter(a -> a.dataAssinatura != null).count();
                if (d.qtsPessoasAssinados == d.listaAssinantes.size()) {
                    d.dataFinalAssinatura = d.listaAssinantes.get(d.qtsPessoasAssinados - 1).dataAssinatura;
                }
                if (!c[2].isEmpty()) {
                    d.docFlow = Long.valueOf(c[2].replace("*", ""));
                    if (!c[2].endsWith("*")) {
                        arquivos.put(c[2], pdf(d));
                    }
                }
                documentos.put(d.idDocumento, d);
            }
        }
    }

    private static byte[] pdf(Documento d) throws DocumentException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, saida);
        pdf.open();
        pdf.add(new Paragraph(d.descNome + " n\u00ba " + d.idDocumento));
        pdf.add(new Paragraph("Sistema de origem: " + d.descServicoOrigem));
        pdf.add(new Paragraph("Inclu\u00eddo em " + d.dataInclusao + " (documento de teste do servidor substituto)"));
        pdf.close();
        return saida.toByteArray();
    }

    /* ---------------------------------------------------------------- HTTP --- */

    /** Recusa com o codigo HTTP e a mensagem que vao ao cliente. */
    private static class Recusa extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int codigo;

        Recusa(int codigo, String mensagem) {
            super(mensagem);
            this.codigo = codigo;
        }
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        Object resposta;
        int codigo = 200;
        try {
            String caminho = troca.getRequestURI().getPath();
            Map<String, String> parametros = parametros(troca.getRequestURI().getRawQuery());
            byte[] corpo = IOUtils.toByteArray(troca.getRequestBody());
            if (caminho.equals("/token")) {
                resposta = token(troca.getRequestHeaders().getFirst("Authorization"), new String(corpo, StandardCharsets.UTF_8));
            } else {
                String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
                if (autorizacao == null || !tokenProprio(autorizacao.replaceFirst("^Bearer ", ""))) {
                    throw new Recusa(401, "Token ausente ou inv\u00e1lido");
                }
                resposta = rotear(caminho, parametros, corpo);
            }
        } catch (Recusa r) {
            codigo = r.codigo;
            resposta = r.getMessage();
        } catch (Exception e) {
            codigo = 500;
            resposta = e.toString();
        }
        byte[] bytes = resposta instanceof byte[] ? (byte[]) resposta
                : (resposta instanceof String ? (String) resposta : gson.toJson(resposta)).getBytes(StandardCharsets.UTF_8);
        troca.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object token(String autorizacao, String corpo) {
        // Any Basic credentials pass here: only the scheme prefix and the grant_type are checked.
        // A standard OAuth 2.0 token endpoint such as WSO2's authenticates the client id and
        // secret and rejects unknown clients.
        if (autorizacao == null || !autorizacao.startsWith("Basic ") || !corpo.contains("grant_type=client_credentials")) {
            throw new Recusa(401, "Cliente n\u00e3o autenticado");
        }
        String id = UUID.randomUUID().toString();
        String token = id + "." + assinaturaToken(id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", token);
        json.put("token_type", "Bearer");
        json.put("expires_in", 3600);
        return json;
    }

    private static String assinaturaToken(String id) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, CHAVE_TOKEN).hmacHex(id);
    }

    /**
     * A token is accepted whenever its HMAC suffix matches, with no expiry check. This differs
     * from an OAuth 2.0 issuer, which rejects tokens once the expires_in period sent with them,
     * 3600 seconds here, has passed.
     */
    private static boolean tokenProprio(String token) {
        int ponto = token.indexOf('.');
        return ponto > 0 && token.substring(ponto + 1).equals(assinaturaToken(token.substring(0, ponto)));
    }

    private Object rotear(String caminho, Map<String, String> p, byte[] corpo) throws Exception {
        String[] partes = caminho.split("/");
        if (caminho.equals("/sca/sistema/listarSistemas")) {
            return itens(sistemas, "nome");
        } else if (caminho.equals("/docflow")) {
            byte[] arquivo = arquivos.get(p.get("idDocflow"));
            if (arquivo == null) {
                throw new Recusa(406, "Documento " + p.get("idDocflow") + " n\u00e3o encontrado no DOCFLOW");
            }
            return arquivo;
        } else if (caminho.equals(SVD + "listarTiposDocumentos")) {
            return itens(tipos, "descricao");
        } else if (caminho.equals(SVD + "listarDocumentos")) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(corpo))) {
                @SuppressWarnings("unchecked")
                PaginatedListVHBean<PaginationListFieldsBean> pedido = (PaginatedListVHBean<PaginationListFieldsBean>) in.readObject();
                return listar(pedido);
            }
        } else if (caminho.equals(SVD + "consultarDocumento")) {
            return documento(Long.parseLong(p.get("identificacaoDocumento")));
        } else if (caminho.startsWith(SVD + "consultarDocumento/")) {
            return documento(Long.parseLong(partes[5]));
        } else if (caminho.startsWith(SVD + "atualizarStatusAssinatura/")) {
            return atualizar(documento(Long.parseLong(partes[5])), Integer.parseInt(partes[6]), p);
        } else if (caminho.equals(SVD + "documentos")) {
            return salvar(p.get("dtPessoa"), new String(corpo, StandardCharsets.UTF_8));
        }
        throw new Recusa(404, "Recurso inexistente: " + caminho);
    }

    private static List<Map<String, Object>> itens(Map<Long, String> origem, String campo) {
        List<Map<String, Object>> lista = new ArrayList<>();
        origem.forEach((id, nome) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put(campo, nome);
            lista.add(item);
        });
        return lista;
    }

    private Documento documento(long id) {
        Documento d = documentos.get(id);
        if (d == null) {
            throw new Recusa(404, "Documento " + id + " inexistente");
        }
        return d;
    }

    /** Os documentos do assinante dtPessoa, filtrados por sistema, tipo e situacao, na pagina pedida. */
    private Map<String, Object> listar(PaginatedListVHBean<PaginationListFieldsBean> pedido) {
        Map<String, String> filtro = new HashMap<>();
        for (PaginationListFieldsBean campo : pedido.getFields()) {
            if (campo.getValue() != null) {
                filtro.put(campo.getName(), campo.getValue());
            }
        }
        String cpf = filtro.get("dtPessoa");
        if (cpf == null) {
            throw new Recusa(400, "dtPessoa obrigat\u00f3rio");
        }
        String situacao = filtro.get("situacao");
        boolean assinados = String.valueOf(SituacaoEnum.ASSINADO.getValue()).equals(situacao);
        List<Documento> achados = documentos.values().stream()
                .filter(d -> d.assinante(cpf) != null
                        && confere(filtro.get("servicoOrigem"), d.servicoOrigem)
                        && confere(filtro.get("tipoDocumento"), d.tipoDocumento)
                        && (situacao == null || assinados == (d.assinante(cpf).dataAssinatura != null)))
                .collect(Collectors.toList());
        int limite = pedido.getLimit();
        int inicio = Math.min((pedido.getCurrentPage() - 1) * limite, achados.size());
        Map<String, Object> pagina = new LinkedHashMap<>();
        pagina.put("list", achados.subList(inicio, Math.min(inicio + limite, achados.size())));
        pagina.put("numPages", (achados.size() + limite - 1) / limite);
        return pagina;
    }

    private static boolean confere(String filtro, long valor) {
        return filtro == null || Long.parseLong(filtro) == valor;
    }

    /** Trava ou libera; so quem travou libera, e ninguem trava o que outro travou. */
    private String atualizar(Documento d, int situacao, Map<String, String> p) {
        String cpf = p.get("dtPessoa");
        if (d.bloqueadoPor != null && !d.bloqueadoPor.equals(cpf)) {
            throw new Recusa(409, "Documento " + d.idDocumento + " em assinatura por outro operador");
        }
        EnumSituacaoAssinaturaMultipla nova = EnumSituacaoAssinaturaMultipla.values()[situacao];
        d.situacaoAssinatura = situacao;
        d.bloqueadoPor = nova == EnumSituacaoAssinaturaMultipla.BLOQUEADO ? cpf : null;
        d.historico.add(agora() + " " + nova + " " + cpf + " motivo=" + p.get("motivo")
                + " causa=" + p.get("causa") + " versao=" + p.get("versao"));
        return "OK";
    }

    /** Guarda cada PDF assinado como o atual do documento e registra o assinante com a data. */
    private String salvar(String cpf, String json) {
        for (JsonElement item : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject bean = item.getAsJsonObject();
            Documento d = documento(bean.get("idDocumento").getAsLong());
            Assinante assinante = d.assinante(cpf);
            if (assinante == null) {
                throw new Recusa(403, "Operador n\u00e3o \u00e9 assinante do documento " + d.idDocumento);
            }
            if (assinante.dataAssinatura != null) {
                throw new Recusa(409, "Documento " + d.idDocumento + " j\u00e1 assinado pelo CPF " + cpf);
            }
            arquivos.put(String.valueOf(d.docFlow), Base64.decodeBase64(bean.get("documento").getAsString()));
            assinante.dataAssinatura = agora();
            d.qtsPessoasAssinados++;
            if (d.listaAssinantes.stream().allMatch(a -> a.dataAssinatura != null)) {
                d.dataFinalAssinatura = assinante.dataAssinatura;
            }
        }
        return "OK";
    }

    private static String agora() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    private static Map<String, String> parametros(String consulta) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                parametros.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return parametros;
    }
}
