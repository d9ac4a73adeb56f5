import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.BasicConfigurator;

import com.lanbemex.integracaoreceitadespesa.BGMApplication;

/**
 * Exemplo do programa que chama a biblioteca: exporta as receitas e despesas de um periodo.
 *
 * Uso: ExportaBGM dataInicio dataFinal diretorio empresaId puntoVentaId pastaExterna|- [turismo] [comporte] [codfixo] [ouroprata] [novo]
 */
public class ExportaBGM {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// The options are the arguments after the six positional ones. Their order does not matter
		// and unknown words are ignored. With fewer than six arguments, subList throws before any
		// connection is opened.
		List<String> opcoes = Arrays.asList(args).subList(6, args.length);

		BGMApplication bgm = BGMApplication.getInstance();
		Connection con = bgm.getConnection();

		// A "-" in the sixth argument passes null, meaning no external folder.
		String arquivoZip = bgm.executaExportacao(
				sdf.parse(args[0]), sdf.parse(args[1]), args[2],
				Integer.valueOf(args[3]), Integer.valueOf(args[4]), con,
				"-".equals(args[5]) ? null : args[5],
				opcoes.contains("turismo"), opcoes.contains("comporte"),
				opcoes.contains("codfixo"), opcoes.contains("ouroprata"),
				opcoes.contains("novo"));

		System.out.println(arquivoZip);
	}

}
