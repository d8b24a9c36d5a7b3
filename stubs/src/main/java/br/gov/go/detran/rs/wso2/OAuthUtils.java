package br.gov.go.detran.rs.wso2;

/**
 * Substituto do utilitario OAuth da biblioteca do Detran, que nao e publicada:
 * monta o cabecalho Authorization de um token de acesso.
 */
public final class OAuthUtils {

    private OAuthUtils() {
    }

    public static String getAuthorizationHeaderForAccessToken(String accessToken) {
        return "Bearer " + accessToken;
    }
}
