package br.gov.go.detran.sad.util;

import br.gov.go.detran.sad.MainApp;
import br.gov.go.detran.sad.model.CertificadoDigital;
import br.gov.go.detran.sad.model.Operador;

import java.security.cert.X509Certificate;

import javafx.stage.Window;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Base da tela e do repositorio: os alertas, o certificado e o operador, comuns ao processo.
 */
public class EtapasUtil {

	private static MainApp main;
	private static CertificadoDigital certificado;

	public AlertHelper getAlertHelper() {
		return new AlertHelper(janela());
	}

	public AlertaException getAlertaException() {
		return new AlertaException(janela());
	}

	private static Window janela() {
		return main == null ? null : main.getPrimaryStage();
	}

	/** Carregado uma vez, do repositorio que a configuracao nomeia; null se nao houver. */
	public CertificadoDigital getCertificadoDigital() {
		synchronized (EtapasUtil.class) {
			if (certificado == null) {
				certificado = CertificadoDigital.carregar(Util.configuracao("certificado.repositorio"),
						Util.configuracao("certificado.arquivo"), Util.configuracao("certificado.senha"));
			}
			return certificado;
		}
	}

	/** O titular do certificado, do CN no padrao ICP-Brasil: NOME:CPF. */
	public Operador getOperador() {
		X509Certificate x509 = (X509Certificate) getCertificadoDigital().getChain()[0];
		String cn = IETFUtils.valueToString(X500Name.getInstance(x509.getSubjectX500Principal().getEncoded())
				.getRDNs(BCStyle.CN)[0].getFirst().getValue());
		int separador = cn.lastIndexOf(':');
		return new Operador(cn.substring(0, separador), cn.substring(separador + 1));
	}

	public void setMain(MainApp app) {
		main = app;
	}

	public void setApp(MainApp app) {
		setMain(app);
	}
}
