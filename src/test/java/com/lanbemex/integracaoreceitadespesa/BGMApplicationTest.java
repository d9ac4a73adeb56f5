/*
 * Exercises BGMApplication end to end against a fresh in-memory H2 database in Oracle mode. Before
 * each test the database is built from the totalbus.sql script plus six extra-event rows. Each
 * test drives exports through the singleton for company 1 and sale point 1, then opens the
 * returned zip and compares whole file contents with fixed-width expected lines. A change in any
 * field width or padding therefore shows up as a mismatch. Helpers open a new connection per call
 * and close it, so the tests rely on the database outliving its connections.
 */
package com.lanbemex.integracaoreceitadespesa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BGMApplicationTest {

	/**
	 * Line separator of the running platform, which ends every expected line.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Blank 25-character block that appears in every expected line.
	 */
	private static final String GUIA = StringUtils.repeat(" ", 25);

	private static final String VAZIO_10 = StringUtils.repeat(" ", 10);

	//--> linha do lancamento 1 no layout antigo, sem nenhuma opcao
	private static final String LINHA_DIA_1 = "01/12/2026" + "001" + "001" + "1    " + GUIA + "01/12/2026"
			+ "TOTALBUS       " + "01" + "0000000010" + "R" + "0000000015050" + VAZIO_10 + VAZIO_10 + "  " + "  "
			+ StringUtils.rightPad("VENDA DE PASSAGEM", 100) + "000000" + " " + "000000000" + "1" + "*" + NL;

	/**
	 * Static so each test gets its own database name, bgm0, bgm1 and so on, and sees no data left
	 * by an earlier test.
	 */
	private static int banco = 0;

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	private String url;

	private File diretorio;

	@Before
	public void criaBanco() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		// Without it, the data created by executa would vanish before the export connects.
		url = "jdbc:h2:mem:bgm" + (banco++) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		diretorio = pasta.newFolder("saida");
		// Only events 1 and 2 are expected in the output. Rows 3 and 4 change the second or third
		// column, row 5 is a minute before the period, and row 6 sits exactly at the exclusive end
		// of 02/12. The single-line expected files prove that all four are filtered out.
		executa("RUNSCRIPT FROM 'classpath:totalbus.sql'",
				"INSERT INTO PUNTO_VENTA VALUES (1, 'AG01')",
				"INSERT INTO PUNTO_VENTA VALUES (2, 'AG02')",
				"INSERT INTO TIPO_EVENTO_EXTRA VALUES (10, 'R', '101')",
				"INSERT INTO TIPO_EVENTO_EXTRA VALUES (20, 'D', '202')",
				"INSERT INTO EVENTO_EXTRA VALUES (1, 1, 1, 10, TO_DATE('01/12/2026 08:30', 'DD/MM/YYYY HH24:MI'), 150.5, 'VENDA DE PASSAGEM', 1, '01', '1234567890', 'AUT123', 3)",
				"INSERT INTO EVENTO_EXTRA VALUES (2, 1, 1, 20, TO_DATE('02/12/2026 23:59', 'DD/MM/YYYY HH24:MI'), 35, 'COMBUSTIVEL', 2, '02', NULL, NULL, NULL)",
				"INSERT INTO EVENTO_EXTRA VALUES (3, 2, 1, 10, TO_DATE('01/12/2026 09:00', 'DD/MM/YYYY HH24:MI'), 10, 'OUTRA EMPRESA', 1, '01', NULL, NULL, NULL)",
				"INSERT INTO EVENTO_EXTRA VALUES (4, 1, 2, 10, TO_DATE('01/12/2026 09:00', 'DD/MM/YYYY HH24:MI'), 10, 'OUTRO PONTO', 1, '01', NULL, NULL, NULL)",
				"INSERT INTO EVENTO_EXTRA VALUES (5, 1, 1, 10, TO_DATE('30/11/2026 23:59', 'DD/MM/YYYY HH24:MI'), 10, 'DIA ANTERIOR', 1, '01', NULL, NULL, NULL)",
				"INSERT INTO EVENTO_EXTRA VALUES (6, 1, 1, 10, TO_DATE('03/12/2026 00:00', 'DD/MM/YYYY HH24:MI'), 10, 'DIA SEGUINTE', 1, '01', NULL, NULL, NULL)");
	}

	@Test
	public void exportaDoisDiasNoLayoutAntigo() throws Exception {
		// A leftover file in the output directory. The listing assertion below expects only the
		// new zip, so the export must remove this file along with its intermediate text files.
		new File(diretorio, "anterior.zip").createNewFile();

		String zip = exporta("01/12/2026", "02/12/2026", null, false, false, false, false, false);

		assertEquals(diretorio.getPath() + File.separator + "ArquivosBGM.zip", zip);
		assertArrayEquals(new String[] { "ArquivosBGM.zip" }, diretorio.list());
		// One text file per day, named by company and date. The amount 150.5 appears as
		// 0000000015050, in cents padded to 13 digits.
		assertEquals(LINHA_DIA_1, leZip(zip, "BGM_1-20261201.txt"));
		assertEquals("02/12/2026" + "001" + "001" + "1    " + GUIA + "02/12/2026" + "TOTALBUS       " + "01"
				+ "0000000020" + "D" + "0000000003500" + VAZIO_10 + VAZIO_10 + "  " + "  "
				+ StringUtils.rightPad("COMBUSTIVEL", 100) + "000000" + " " + "000000000" + "2" + "*" + NL,
				leZip(zip, "BGM_1-20261202.txt"));
	}

	@Test
	public void opcoesDoLayout() throws Exception {
		BGMApplication bgm = BGMApplication.getInstance();
		Date dia = sdf.parse("01/12/2026");

		//--> o singleton guarda as opcoes entre as chamadas: parte sem Comporte e sem Ouro e Prata
		bgm.executaExportacao(dia, dia, diretorio.getPath(), 1, 1, conecta(), null, false, false, false);

		//--> Comporte, com os dados do cartao
		String zip = exporta("01/12/2026", "01/12/2026", null, false, true, false, false, false);
		// With Comporte the card fields 1234567890 and AUT123 and the installment count 3, written
		// as 0003, appear near the end of the line. The earlier non-Comporte call shows that this
		// option is taken from each call.
		assertEquals("01/12/2026" + "001" + "001" + "1    " + GUIA + "01/12/2026" + "TOTALBUS       " + "01"
				+ "0000000010" + "R" + "0000000015050" + "0000000000" + VAZIO_10 + "  " + "  "
				+ StringUtils.repeat(" ", 80) + "1234567890" + "AUT123" + StringUtils.repeat(" ", 16) + "000"
				+ "01" + "0003" + "*" + NL, leZip(zip, "BGM_1-20261201.txt"));

		//--> codigo fixo, Ouro e Prata e tipo pagamento turismo, sem Comporte depois de uma exportacao Comporte
		zip = bgm.executaExportacao(dia, dia, diretorio.getPath(), 1, 1, conecta(), null, true, false, true, true);
		// Ouro e Prata puts AG01, padded to five characters, where the sale point id was. The
		// fixed code 101 replaces event type 10, and the tourism payment type 01 fills the second
		// two-character pair.
		assertEquals("01/12/2026" + "001" + "001" + "AG01 " + GUIA + "01/12/2026" + "TOTALBUS       " + "01"
				+ "0000000101" + "R" + "0000000015050" + VAZIO_10 + VAZIO_10 + "  " + "01"
				+ StringUtils.rightPad("VENDA DE PASSAGEM", 100) + "000000" + " " + "000000000" + "1" + "*" + NL,
				leZip(zip, "BGM_1-20261201.txt"));

		//--> sem Ouro e Prata depois de uma exportacao Ouro e Prata (o codigo fixo continua)
		zip = bgm.executaExportacao(dia, dia, diretorio.getPath(), 1, 1, conecta(), null, false, false, false);
		// This overload passes no fixed-code flag, yet the expected line still carries 101, so the
		// singleton keeps that choice from the previous call while Ouro e Prata is turned off.
		assertEquals(LINHA_DIA_1.replace("0000000010R", "0000000101R"), leZip(zip, "BGM_1-20261201.txt"));

		//--> layout novo
		zip = exporta("01/12/2026", "01/12/2026", null, false, false, false, false, true);
		// In the new layout the two-character pairs hold 01 and 00 instead of blanks. The ten
		// characters before the asterisk are all zeros, where the old layout ends them with the
		// payment method digit 1.
		assertEquals("01/12/2026" + "001" + "001" + "1    " + GUIA + "01/12/2026" + "TOTALBUS       " + "01"
				+ "0000000010" + "R" + "0000000015050" + VAZIO_10 + VAZIO_10 + "01" + "00"
				+ StringUtils.rightPad("VENDA DE PASSAGEM", 100) + "000000" + " " + "0000000000" + "*" + NL,
				leZip(zip, "BGM_1-20261201.txt"));

		//--> valores maiores que o campo sao cortados na largura do campo; tipo pagamento turismo nulo fica em branco
		executa("UPDATE PUNTO_VENTA SET NUMPUNTOVENTA = 'AG0001'", "UPDATE EVENTO_EXTRA SET DESCINGRESO = '"
				+ StringUtils.repeat("X", 99) + "YZ', TIPOPAGAMENTOTURISMO = NULL WHERE EVENTOEXTRA_ID = 1");
		// AG0001 is cut to its first five characters, AG000, and the 101-character description is
		// cut to 100, dropping the final Z. The null tourism type leaves its field blank, as in
		// LINHA_DIA_1.
		zip = exporta("01/12/2026", "01/12/2026", null, true, false, false, true, false);
		assertEquals(LINHA_DIA_1.replace("1    ", "AG000").replace(StringUtils.rightPad("VENDA DE PASSAGEM", 100),
				StringUtils.repeat("X", 99) + "Y"), leZip(zip, "BGM_1-20261201.txt"));
	}

	@Test
	public void copiaArquivosParaPastaExterna() throws Exception {
		File externa = pasta.newFolder("externa");

		// When a folder is given, the daily text files are also left there as plain files outside
		// the zip.
		exporta("01/12/2026", "02/12/2026", externa.getPath(), false, false, false, false, false);

		assertEquals(LINHA_DIA_1, new String(leBytes(new FileInputStream(new File(externa, "BGM_1-20261201.txt")))));
		assertTrue(new File(externa, "BGM_1-20261202.txt").exists());
	}

	@Test
	public void avancaDataDeBloqueio() throws Exception {
		// Starting from 30/11/2026, an export up to 02/12/2026 moves the lock date to the period
		// end. A stored date already after the period, 10/12/2026, is left unchanged.
		executa("INSERT INTO CONSTANTE VALUES ('DATA_BLOQUEIO_BGM_1', '30/11/2026')");
		exporta("01/12/2026", "02/12/2026", null, false, false, false, false, false);
		assertEquals("02/12/2026", dataBloqueio());

		executa("UPDATE CONSTANTE SET VALORCONSTANTE = '10/12/2026'");
		exporta("01/12/2026", "02/12/2026", null, false, false, false, false, false);
		assertEquals("10/12/2026", dataBloqueio());
	}

	@Test
	public void erros() throws Exception {
		try {
			// This nine-argument overload is expected to reject a null company id with
			// IllegalArgumentException.
			BGMApplication.getInstance().executaExportacao(new Date(), new Date(), diretorio.getPath(), null, 1,
					conecta(), null, false, false);
			fail("empresaId nulo");
		} catch (IllegalArgumentException e) {
		}

		//--> o zip nao pode ser gravado: nao devolve o caminho
		new File(diretorio, "ArquivosBGM.zip" + File.separator + "pasta").mkdirs();
		// A directory already named ArquivosBGM.zip makes writing the zip fail, and the export
		// then returns an empty string instead of throwing.
		assertEquals("", exporta("01/12/2026", "01/12/2026", null, false, false, false, false, false));

		// A lock date that does not parse as dd/MM/yyyy must surface as
		// IntegracaoReceitaDespesaException.
		executa("INSERT INTO CONSTANTE VALUES ('DATA_BLOQUEIO_BGM_1', 'invalida')");
		try {
			exporta("01/12/2026", "01/12/2026", null, false, false, false, false, false);
			fail("data de bloqueio invalida");
		} catch (IntegracaoReceitaDespesaException e) {
		}

		// The constant is removed first so the lock date check cannot fail before the query.
		// Dropping the event table then makes the query itself fail, and the wrapped cause must be
		// the SQLException.
		executa("DELETE FROM CONSTANTE", "DROP TABLE EVENTO_EXTRA");
		try {
			exporta("01/12/2026", "01/12/2026", null, false, false, false, false, false);
			fail("erro de banco");
		} catch (IntegracaoReceitaDespesaException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void compactaUmArquivo() throws Exception {
		File arquivo = pasta.newFile("dados.txt");
		FileOutputStream saida = new FileOutputStream(arquivo);
		saida.write("conteudo do arquivo".getBytes());
		saida.close();
		String zip = pasta.getRoot().getPath() + File.separator + "dados.zip";

		// The test expects exactly one entry, stored under the file's bare name dados.txt rather
		// than its full path.
		BGMApplication.compactarArquivo(zip, arquivo.getPath());

		ZipFile zipFile = new ZipFile(zip);
		assertEquals(1, zipFile.size());
		zipFile.close();
		assertEquals("conteudo do arquivo", leZip(zip, "dados.txt"));
	}

	@Test
	public void conectaPeloDbProperties() throws Exception {
		// The application's own connection, not the test url, is expected to reach a database
		// holding all four tables.
		Connection con = BGMApplication.getInstance().getConnection();
		assertNotNull(con);
		assertFalse(con.isClosed());
		for (String tabela : new String[] { "CONSTANTE", "PUNTO_VENTA", "TIPO_EVENTO_EXTRA", "EVENTO_EXTRA" }) {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + tabela);
			assertTrue(rs.next());
		}
		con.close();
	}

	private String exporta(String inicio, String fim, String externa, boolean turismo, boolean comporte,
			boolean codFixo, boolean ouroPrata, boolean layoutNovo) throws Exception {
		// Every export uses company 1, sale point 1, the temporary output directory and a new
		// connection.
		return BGMApplication.getInstance().executaExportacao(sdf.parse(inicio), sdf.parse(fim),
				diretorio.getPath(), 1, 1, conecta(), externa, turismo, comporte, codFixo, ouroPrata, layoutNovo);
	}

	private Connection conecta() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	/**
	 * All commands share one statement and run in the given order, so the script must come before
	 * the inserts that fill its tables.
	 */
	private void executa(String... comandos) throws SQLException {
		Connection con = conecta();
		Statement stmt = con.createStatement();
		for (String comando : comandos) {
			stmt.execute(comando);
		}
		con.close();
	}

	/**
	 * Reads the first CONSTANTE row; the tests that call this insert a single constant.
	 */
	private String dataBloqueio() throws SQLException {
		Connection con = conecta();
		ResultSet rs = con.createStatement().executeQuery("SELECT VALORCONSTANTE FROM CONSTANTE");
		rs.next();
		String valor = rs.getString(1);
		con.close();
		return valor;
	}

	private String leZip(String zip, String entrada) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		ZipEntry entry = zipFile.getEntry(entrada);
		// The entry name is the failure message, so a missing daily file is named in the report.
		assertNotNull(entrada, entry);
		String conteudo = new String(leBytes(zipFile.getInputStream(entry)));
		zipFile.close();
		return conteudo;
	}

	private byte[] leBytes(InputStream entrada) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// Reads until read returns -1 at end of stream, then closes the stream so callers need
		// not.
		while ((len = entrada.read(buf)) > 0) {
			bytes.write(buf, 0, len);
		}
		entrada.close();
		return bytes.toByteArray();
	}
}
