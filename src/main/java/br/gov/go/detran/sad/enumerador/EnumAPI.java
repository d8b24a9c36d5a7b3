package br.gov.go.detran.sad.enumerador;

/**
 * Os servicos que o Assinador chama. Cada um tem o endereco base na configuracao,
 * na chave "api." seguida do nome em minusculas; VERSION guarda a versao do Assinador.
 */
public enum EnumAPI {
	SVD, DOCFLOW, SCA, VERSION
}
