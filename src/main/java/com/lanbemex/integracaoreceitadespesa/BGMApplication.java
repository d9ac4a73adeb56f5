/*
 * Exports one company's revenue and expense entries for one sales point as one fixed-width text
 * file per day, then bundles those files into a single zip in the target directory. The public
 * overloads store the layout flags in instance fields and call the main overload. The main
 * overload checks the ids, clears old zip files and may advance the lock date through Totalbus. It
 * then writes each day's lines via Arquivo, copies each file to an optional external path, and
 * zips the day files while deleting them. The instance is a lazily created singleton, so flags set
 * by one export remain for the next call on it.
 */
package com.lanbemex.integracaoreceitadespesa;

import com.lanbemex.integracaoreceitadespesa.dao.Totalbus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe principal da aplicacao
 *
 */
public class BGMApplication {

	private static BGMApplication instance = null;

	private static final Logger log = Logger
			.getLogger(BGMApplication.class);

	/**
	 * Chunk size used by compactarArquivo, both as the buffered stream size and as the length of
	 * each read.
	 */
	private static final int TAMANHO_BUFFER = 4096; 
	
	/**
	 * These flags are set by the executaExportacao overloads before they delegate, and are passed
	 * to Totalbus; being instance fields of the singleton, they persist between exports.
	 */
	private boolean isReceitasDespesasComporte; 

	private boolean isCodReceitaFixoBgm; 

	private boolean isReceitasDespesasOuroPrata; 

	
	private BGMApplication() {
	}

	/**
	 * Reads db.properties on every call and opens a new Oracle connection from its url, username
	 * and password, trimming the two credentials. Any failure, including a missing property, is
	 * logged and null is returned, so callers must check for null.
	 */
	public Connection getConnection() {
		try {
			Properties props = getInstance().getApplicationProperties();

			Class.forName("oracle.jdbc.driver.OracleDriver");
			return DriverManager.getConnection(
					props.getProperty("url"),
					props.getProperty("username").trim(),
					props.getProperty("password").trim());
		} catch (Exception e) {
			log.error("", e);
		}

		return null;
	}

	/**
	 * Metodo que recupera a instancia do singleton
	 * 
	 * @return BGMApplication
	 */
	public static BGMApplication getInstance() {
		if (instance == null)
			instance = new BGMApplication();
		return instance;
	}

	/**
	 * Abre o arquivo de configuracao do sistema
	 * 
	 * @return Properties
	 */
	public Properties getApplicationProperties() {
		// The file name is relative, so it resolves against the process working directory. On a
		// read error the exception is logged and an empty Properties is returned, so later
		// getProperty calls yield null.
		Properties props = new Properties();
		try {
			props.load(new FileInputStream("db.properties"));
		} catch (IOException e) {
			log.error("", e);
		}

		return props;
	}
	
	
	public String executaExportacao(Date dataInicio, Date dataFinal,
			String diretorio, Integer empresaId, Integer puntoVentaId, Connection con, String pathGravacaoExternaArquivos, boolean incluiTipoPagamentoTurismoBGM,
			boolean isReceitasDespesasComporte,
			boolean isCodReceitaFixoBgm,
			boolean isReceitasDespesasOuroPrata
			) 
			throws IllegalArgumentException, IntegracaoReceitaDespesaException {
		
		// Stores all three layout flags and delegates with layoutNovo forced to false.
		this.isReceitasDespesasComporte = isReceitasDespesasComporte;
		this.isCodReceitaFixoBgm = isCodReceitaFixoBgm;
		this.isReceitasDespesasOuroPrata = isReceitasDespesasOuroPrata;
		
		return executaExportacao(dataInicio, dataFinal,
				diretorio, empresaId, puntoVentaId, con, pathGravacaoExternaArquivos, incluiTipoPagamentoTurismoBGM, false);
		
	}
	public String executaExportacao(Date dataInicio, Date dataFinal,
			String diretorio, Integer empresaId, Integer puntoVentaId, Connection con, String pathGravacaoExternaArquivos, boolean incluiTipoPagamentoTurismoBGM,
			boolean isReceitasDespesasComporte,
			boolean isCodReceitaFixoBgm,
			boolean isReceitasDespesasOuroPrata,
			boolean layoutNovo
			) 
			throws IllegalArgumentException, IntegracaoReceitaDespesaException {
		
		// Same as the overload above, but passes the caller's layoutNovo choice through.
		this.isReceitasDespesasComporte = isReceitasDespesasComporte;
		this.isCodReceitaFixoBgm = isCodReceitaFixoBgm;
		this.isReceitasDespesasOuroPrata = isReceitasDespesasOuroPrata;
		
		return executaExportacao(dataInicio, dataFinal,
				diretorio, empresaId, puntoVentaId, con, pathGravacaoExternaArquivos, incluiTipoPagamentoTurismoBGM, layoutNovo);
		
	}	
	
	public String executaExportacao(Date dataInicio, Date dataFinal,
			String diretorio, Integer empresaId, Integer puntoVentaId, Connection con, String pathGravacaoExternaArquivos, boolean incluiTipoPagamentoTurismoBGM,
			boolean isReceitasDespesasComporte,
			boolean isReceitasDespesasOuroPrata
			) 
			throws IllegalArgumentException, IntegracaoReceitaDespesaException {
		
		// Only two flags are set here; isCodReceitaFixoBgm keeps whatever value an earlier call on
		// the singleton left.
		this.isReceitasDespesasComporte = isReceitasDespesasComporte;
		this.isReceitasDespesasOuroPrata = isReceitasDespesasOuroPrata;
		
		return executaExportacao(dataInicio, dataFinal,
				diretorio, empresaId, puntoVentaId, con, pathGravacaoExternaArquivos, incluiTipoPagamentoTurismoBGM, false);
		
	}


	/**
	 * Both ids are required, and dataInicio to dataFinal is an inclusive range of days. Returns
	 * the zip path, or an empty string when an error other than IntegracaoReceitaDespesaException
	 * occurs inside the loop or while zipping. The connection passed in is closed in the finally
	 * block, so the caller must not reuse it.
	 */
	public String executaExportacao(Date dataInicio, Date dataFinal,
			String diretorio, Integer empresaId, Integer puntoVentaId, Connection con, String pathGravacaoExternaArquivos, boolean incluiTipoPagamentoTurismoBGM, boolean layoutNovo) 
			throws IllegalArgumentException, IntegracaoReceitaDespesaException {

		if (empresaId == null)
			throw new IllegalArgumentException("o parâmetro empesaId é obrigatório!");

		if (puntoVentaId == null)
			throw new IllegalArgumentException("o parâmetro puntoVentaId é obrigatório!");
		
		// Earlier zips are removed first so the directory ends up holding only the zip produced by
		// this run.
		excluirArquivosZip(diretorio);
		
		Totalbus totalbus = new Totalbus(con,
				isReceitasDespesasComporte,
				isCodReceitaFixoBgm,
				isReceitasDespesasOuroPrata, layoutNovo);
		
		//---> Tratamento Data Bloqueio. Data deve ser maior que a data inicial que está na base
		if (totalbus.isConstanteBloqueioMenorQueData(empresaId, dataFinal)) {
			// The stored lock date is moved to dataFinal only when Totalbus reports it is earlier;
			// this happens before any file is generated.
			totalbus.updateDataBloqueio(empresaId, dataFinal);
		}
		
		//--> criar arquivos de texto
		List<File> files = new ArrayList<File>();

		//--> inicializando objetos para as datas
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataInicio);

		Calendar cf = Calendar.getInstance();
		cf.setTime(dataFinal);
		// The end bound is pushed one day past dataFinal so that the strict before test still
		// includes the final day. For example, a start and end two days apart give three
		// iterations and three files.
		cf.add(Calendar.DAY_OF_MONTH, 1);
		
		try {
			String fileName = "";
			while (cal.before(cf)) {
				// The name is BGM_<empresaId>-yyyyMMdd.txt with month and day zero-padded; for
				// example, empresaId 7 yields BGM_7- followed by eight date digits. The name
				// depends only on company and day, so a rerun overwrites that day's file.
				fileName = diretorio + File.separator + "BGM_"
						+ empresaId + "-" + cal.get(Calendar.YEAR)
						+ StringUtils.leftPad(Integer.toString(cal
								.get(Calendar.MONTH) + 1), 2, "0")
						+ StringUtils.leftPad(Integer.toString(cal
								.get(Calendar.DAY_OF_MONTH)), 2, "0")
						+ ".txt";
				
				File file = new File(fileName);
				
				//--> recuperando linhas do arquivo de acordo com o periodo			
				log.debug("gerando arquivo...");
				
				// Fetches the current day's lines from Totalbus and writes them to the absolute
				// path. This must happen before the external copy, which reads that file.
				Arquivo.GravaArquivo(
						file.getAbsolutePath(), 
						totalbus.getDespesasReceitas(puntoVentaId, empresaId, cal.getTime(), incluiTipoPagamentoTurismoBGM, layoutNovo));
				
				// Copy failures are only logged inside the helper, so the export continues.
				copiarArquivoExternamente(file, pathGravacaoExternaArquivos);

				//--> adiciona um dia no calendario
				cal.add(Calendar.DAY_OF_MONTH, 1);
				
				files.add(file);
			}

			//Após ter gerado todos os arquivos, agora temos que compactar todos os arquivos em um unico ZIP
			String fileZip = diretorio + File.separator + "ArquivosBGM.zip";
			
			log.debug("nome arquivo: " + fileZip);

			// Zipping deletes each day file after adding it, leaving only the zip in the
			// directory.
			compactarArquivos(files, fileZip);
			
			return fileZip;
		}
		catch(IntegracaoReceitaDespesaException e) {
			// Domain exceptions propagate to the caller unchanged; every other exception ends in
			// an empty path below.
			throw e;
		}
		catch (Exception e) {
			log.error("", e);
			return "";
		}
		finally {
			try {
				// Runs on every exit from the try block, including the rethrow above.
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Copies a day file into the external directory under the same name. A null path skips the
	 * copy with an info log, and a missing trailing slash is added, so /mnt/out becomes /mnt/out/.
	 */
	private void copiarArquivoExternamente(File arquivoBGM, String pathGravacaoExternaArquivos) {

		if(pathGravacaoExternaArquivos == null) {
			log.info("Path externo para gravação de arquivos não configurado");
			return;
		}
		
		if(!pathGravacaoExternaArquivos.endsWith("/")){
			pathGravacaoExternaArquivos += "/";
		}
		File destino = new File(pathGravacaoExternaArquivos + arquivoBGM.getName());
		
		try {
			copyFileUsingChannel(arquivoBGM, destino);
		} catch (IOException e) {
			log.error(String.format("Erro ao gravar o arquivo %s no diretorio %s", arquivoBGM.getName(), pathGravacaoExternaArquivos), e);
		}
		
	}


	/**
	 * Copies the whole source with one transferFrom call starting at position 0 of the
	 * destination, creating or overwriting dest. Both channels are closed in the finally block
	 * even when the transfer throws.
	 */
	private void copyFileUsingChannel(File source, File dest) throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		try {
			sourceChannel = new FileInputStream(source).getChannel();
			destChannel = new FileOutputStream(dest).getChannel();
			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
		} finally {
			if (sourceChannel != null)
				sourceChannel.close();
			if (destChannel != null)
				destChannel.close();
		}
	}	
	
	/**
	 * Deletes every entry in diretorio whose name ends in zip, not only ArquivosBGM.zip; the
	 * results of delete are ignored.
	 */
	private void excluirArquivosZip(String diretorio) {
		File pasta = new File(diretorio);
		File[] arquivos = pasta.listFiles();
		
		for(File arquivo:arquivos){
			if(arquivo.getName().endsWith("zip"))
				arquivo.delete();
		}
			
	}

	/**
	  * Compactar arquivo
	  **/
	 public static void compactarArquivo(String arqSaida, String arqEntrada)
	  throws IOException
	  {
	  //Variáveis
	  byte[] dados = new byte[TAMANHO_BUFFER];
	  // Writes arqEntrada as the single entry of a new zip at arqSaida, naming the entry by its
	  // file name only and streaming the data in TAMANHO_BUFFER chunks.
	  BufferedInputStream origem = null;
	  FileInputStream streamDeEntrada = null;
	  FileOutputStream destino = null;
	  ZipOutputStream saida = null;
	  ZipEntry entry = null;
	  try {
	   //Recebe destino do arquivo a ser compactado
	   destino = new FileOutputStream(new File(arqSaida));
	   //Constrói classe para compactacao do arquivo
	   saida = new ZipOutputStream(
	     new BufferedOutputStream(destino));
	   //Objeto para recuperar o arquivo
	   File file = new File(arqEntrada);
	   //Objeto de leitura do arquivo
	   streamDeEntrada = new FileInputStream(file);
	   //Objeto serve para otimizar a leitura do arquivo
	   origem = new BufferedInputStream(streamDeEntrada, TAMANHO_BUFFER);

	   //Inclui o arquivo em uma entrada no zip (sem caminho completo)
	   entry = new ZipEntry(file.getName());
	   saida.putNextEntry(entry);

	   //Variável recebe posição de leitura
	   int cont;

	   //Enquanto cont diferente do total de bytes do arquivo
	   while ((cont = origem.read(dados, 0, TAMANHO_BUFFER)) != -1) {
	    //Descarrega o conteúdo
	    saida.write(dados, 0, cont);
	   }

	   //Fecha o objeto leitor
	   origem.close();

	   //Fecha o objeto escritor (arquivo zip)
	   saida.close();
	  }
	  //Lança exceção ao ler arquivo
	  catch(IOException e) {
	   log.error(e.getMessage());
	   // The new IOException carries only the message text of the one that was caught, and is
	   // thrown after that message is logged.
	   throw new IOException(e.getMessage());
	  }
	 }
	
	/**
	 * Adds every listed file to a new zip at arquivoDeSaida as a flat entry named by its file
	 * name, copying in 1024-byte reads. Each source file is deleted right after its entry is
	 * written. Two files with the same name would make putNextEntry fail with a duplicate-entry
	 * ZipException.
	 */
	private void compactarArquivos(List<File> arquivosEOuPastas, String arquivoDeSaida) throws IOException {

		System.out.println(arquivoDeSaida);
		log.debug(arquivoDeSaida);
		byte[] buf = new byte[1024];
		
		try{
	
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(arquivoDeSaida));
			
	        for(File f : arquivosEOuPastas){
	        	FileInputStream in = new FileInputStream(f.getPath());
	        	out.putNextEntry(new ZipEntry(f.getName()));
				System.out.println(f.getPath());

				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.closeEntry();
				in.close();			
				
				// Deletion happens only after the entry is closed and the input stream is closed,
				// so a failure partway through a file leaves that file on disk.
				f.delete();

	        }
		    
		    out.close();
			
		}catch(IOException e){
			// The exception is logged and rethrown; the main export then turns it into an empty
			// return value.
			log.error(e.getMessage(), e);
			e.printStackTrace();
			throw e;
		}
		
	}
	
}
