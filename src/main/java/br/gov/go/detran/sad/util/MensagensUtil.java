/*
 * Holds the fixed Portuguese message texts and marker strings as public static final constants,
 * with no behaviour of their own. Some constants are whole messages. Others are fragments or
 * labels that get joined with values at run time.
 */
package br.gov.go.detran.sad.util;

public class MensagensUtil {
	
	//mensagens
	public static final String ERRO = "Erro Inesperado";
	public static final String ASSINADOS = "ASSINADOS";
	public static final String ITEM_NAO_SELECIONADO = "Nenhum Documento Selecionado.";
	public static final String CERTIFICADO_NOT_FOUND = "Nenhum Certificado configurado na Máquina.";
	public static final String DOWNLOAD = "DOWNLOAD";
	public static final String PDF = ".pdf";
	/**
	 * Ends with a space so that a count can be appended directly.
	 */
	public static final String ASSINATURAS_REALIZADAS = "Assinatura(s) Realizada(s) ";
	public static final String DOCUMENTOS_INDISPONIVEIS = "Bloqueados por outra assinatura em andamento";
	public static final String ORIENTACAO_INDISPONIVEIS = "Se o bloqueio persistir, acione o suporte informando o número do documento.";
	/**
	 * Spaces on both sides let it sit between a shown item and the number of remaining items.
	 */
	public static final String DEMAIS_ITENS = " - e mais ";
	public static final String DOCUMENTOS_COM_FALHA = "Não assinados por falha";
	public static final String DOC_INDISPONIVEL = "Não foi possível carregar o Documento";
	public static final String ACIMA_PERMITIDO = "Tamanho de arquivo(s) excedido(s)!";
	/**
	 * Newlines at the start and in the middle split the notice across separate lines when it is
	 * shown.
	 */
	public static final String NOVA_VERSAO = "\n Nova versão disponível! \n Download obrigatório para continuar.";
	public static final String SAIR = "SAIR";
	public static final String ATUALIZACAO_REQUIRIDA = "REQUIRIDA";
	public static final String USUARIO_INVALIDO = "Atenção, Usuário ou senha inválidos!";
	public static final String INDISPONVEL = "Não foi possível realizar operação. \n Tente novamente mais tarde." ;
	/**
	 * Ends with the CPF label, so the caller must append the CPF itself.
	 */
	public static final String USUARIO_BASE = "Atenção, Usuário não cadastrado na base!\nCPF: ";
	public static final String OPERACAO_INVALIDA = "Não foi possível realizar operação.";
	public static final String MSG_ASSINADOR = "Assinador Digital - Detran GO";
	public static final String NAO_ENCONTRADO = "Arquivo não encontrado.";
	public static final String NO_RESULT = "Nenhum resultado encontrado.";
	/**
	 * Equals the simple name of java.net.UnknownHostException, and TIME_OUT likewise equals that
	 * of java.net.SocketTimeoutException, so either can be compared with an exception's
	 * getSimpleName().
	 */
	public static final String UNKNOWN_HOST = "UnknownHostException";
	public static final String TIME_OUT = "SocketTimeoutException";
	public static final String ASSINADOR = "ASSINADOR";
	
	
	
	
	/**
	 * Package-private and empty, so the class cannot be instantiated from outside this package.
	 */
	MensagensUtil(){
		
	}
}
