package br.com.ixdeno.ttiocr.engine;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Runs an external OCR command on image files and pulls out plain text, digits, letters or a date.
 * The command prefix and script path come from MainParameters.
 */
public class OCRTxtEngine
{
	private ImageUtil util;
	
	private int counter;

	public OCRTxtEngine()
	{
		util = new ImageUtil();
	}

	/**
	 * Writes the image to a new temp JPEG and runs OCR on it. Returns null if writing or OCR
	 * throws.
	 */
	public String OCRImage(BufferedImage image)
	{
		try
		{
			File f = File.createTempFile("image", ".jpeg");
			util.writeImage(image, f);

			return extracText(f);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the file as UTF-8, giving each line a leading space and a trailing newline, so "a\nb"
	 * becomes " a\n b\n". Errors are printed, and whatever was read so far is returned.
	 */
	public String readFile(String file)
	{
		String xml = "";
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
		} catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		String linha = "";
		String coding = "UTF-8";
		BufferedReader r = null;
		try
		{
			r = new BufferedReader(new InputStreamReader(fis, coding));
		} catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			while((linha = r.readLine()) != null)
			{
				xml += " " + linha + "\n";
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			fis.close();
			r.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * The command is the configured prefix, the input path, a fixed output base path and "-l por".
	 * Because the output path is fixed, concurrent calls share one result file. The result file of
	 * an earlier run is deleted first, so a failed run returns null, not the earlier text.
	 */
	public String extracText(File file)
	{
		try
		{
			File fileoutput = new File("C:\\ttiocr.txt");
			String querycommand = MainParameters.getConfig() + " " + file.getAbsolutePath() + " " + fileoutput.getAbsolutePath() + " -l por";
			new File(fileoutput.getAbsolutePath() + ".txt").delete();
			
			Process process = new ProcessBuilder(querycommand.split(" ")).redirectErrorStream(true).start();
			
			String str = "";
			String input = "";
			
			// stderr comes merged into stdout, so one full pipe can't block the tool. The collected
			// text is only printed; the result always comes from the output file.
			BufferedReader errorreader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while( (str = errorreader.readLine()) != null)
			{
				input += " " + str + "\n";
			}
			
			BufferedReader outputreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while( (str = outputreader.readLine()) != null)
			{
				input += str + "\n";
			}
			
			System.out.println(input);
			
			// the OCR tool appends ".txt" to the output name it is given
			return readFile(fileoutput.getAbsolutePath() + ".txt");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String hasToken(BufferedImage buff)
	{
		return OCRImage(buff);
	}

	/**
	 * Keeps only digits and spaces. A null OCR result throws NullPointerException here.
	 */
	public String onlyDigits(File file)
	{
		String text = extracText(file);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length();i++)
		{
			char ch = text.charAt(i);
			if(Character.isDigit(ch) || ch==' ')
				sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Keeps only letters, removes the listed characters, then lowercases the result.
	 */
	public String onlyChar(File file)
	{
		String text = extracText(file);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length();i++)
		{
			char ch = text.charAt(i);
			if(Character.isLetter(ch))
				sb.append(ch);
		}
		
		String letters = sb.toString();
		
		letters = letters.replace("í", "");
		letters = letters.replace("Ý", "");
		letters = letters.replace("§", "");
		letters = letters.replace("Ô", "");
		letters = letters.replace("Û", "");
		
		return letters.toLowerCase();
	}
	
	public int extractmes(String str)
	{
		for (int i = 0; i < meses.length; i++ )
		{
			String mes = meses[i];
			if(str.contains(mes))
			{
				return i;
			}
		}
		return -1;
	}
	
	public int extractano(String str)
	{
		
		if(str.contains("2012"))
		{
			return 2012;
		}
		if (str.contains("2013"))
		{
			return 2013;
		}
		
		return -1;
	}
	
	
	public int extractdia(String str)
	{
		for (int i = 1; i <= 31; i++ )
		{
			// the whole number, so that "15 " is not read as 5
			String daypattern = "(?s)(.*\\D)?0?" + i + " .*";
			if(str.matches(daypattern))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Parses strings like "19/MAR/2012". Month names use the default locale's short forms.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
	
	/**
	 * Crops the image with the external script and runs OCR on it. Known misreadings are replaced
	 * using corrections. Then a day is picked from the 30 candidates starting at dateinit, and a year is
	 * appended. If parsing fails, the current time is returned.
	 */
	public Date extractData(File file, Date dateinit)
	{
		String dates = "";
		
		try
		{
			file = cropImage(file);
			String date = extracText(file);
			
			// Hashtable iteration order is unspecified, so overlapping keys such as "l1" and "ll"
			// may be applied in any order.
			for (String key : corrections.keySet())
			{
				String value = corrections.get(key);
				date = date.replace(key, value);
			}
			
			System.out.println(date);
			
			Vector<String> days = createDates(dateinit);
			
			System.out.println(days.toString());
			
			for (String day : days)
			{
				if(date.contains(" " + day+ " "))
				{
					System.out.println(day);
					dates = day;
					break;
				}
			}
			
			if(date.contains("2012"))
			{
				dates+= "/" + "2012";
			}else
			{
				if(date.contains("2013"))
				{
					dates+= "/" + "2013";
				}else
				{
					dates+= "/" + "2012";
				}
			}
			
			System.out.println(dates);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		Date d = Calendar.getInstance().getTime();
		try
		{
			d = sdf.parse(dates);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Only prints the slash-split tokens; always returns the current time.
	 */
	public Date extractData(File file)
	{
		try
		{
			file = cropImage(file);
			String date = extracText(file);
			StringTokenizer tokenizer = new StringTokenizer(date);
			while(tokenizer.hasMoreTokens())
			{
				String tt = tokenizer.nextToken();
				System.out.println("-->" + tt );
				String[] parts = tt.split("/");
				if(parts.length==2)
				{
					System.out.println(parts[0]);
					System.out.println(parts[1]);
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return Calendar.getInstance().getTime();
	}
	
	/**
	 * Runs the transform script on the file, writing to a fixed output path. Any old output is
	 * deleted first so a failed run can't return a stale file. Returns null on error, or when the
	 * script fails or writes nothing.
	 */
	public File cropImage(File file)
	{
		String transformscript = MainParameters.getKeyStore();
		File fileout;
		try
		{

			fileout = new File("C:\\transform.jpg");
			
			if(fileout.exists())
			{
				fileout.delete();
			}
			
			String command = transformscript + " " + file.getAbsolutePath() +  " " + fileout.getAbsolutePath();
			
			Process process = Runtime.getRuntime().exec(command);
			
			// wait until the external script has ended, then check that it wrote the output image
			if(process.waitFor() != 0 || fileout.length()==0)
			{
				throw new IOException("transform failed: " + command);
			}
			return fileout;
		}catch(Exception e)
		{
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		return null;
	}
	
	/**
	 * Month abbreviations indexed 0 to 11, matching Date.getMonth().
	 */
	private String[] meses = new String[]{"jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"};
	
	/**
	 * Keyed by 0-based month; February is always 29.
	 */
	private static Hashtable<Integer,Integer> daysformonth = new Hashtable<Integer,Integer>(); 
	
	// replacements for common OCR misreadings
	private static Hashtable<String,String> corrections = new Hashtable<String,String>();
	
	static
	{
		daysformonth.put(0, 31);
		daysformonth.put(1, 29);
		daysformonth.put(2, 31);
		daysformonth.put(3, 30);
		daysformonth.put(4, 31);
		daysformonth.put(5, 30);
		daysformonth.put(6, 31);
		daysformonth.put(7, 31);
		daysformonth.put(8, 30);
		daysformonth.put(9, 31);
		daysformonth.put(10, 30);
		daysformonth.put(11, 31);
		
		for (int i = 0; i <= 9; i++ )
		{
			corrections.put("I"+i, "1"+i);
			corrections.put(i+"I", i+"1");
			
			corrections.put("l"+i, "1"+i);
			corrections.put(i+"l", i+"1");
		}
		
		corrections.put("[", "I");
		corrections.put("]", "I");
		corrections.put("_","");
		corrections.put("f", "/");
		corrections.put("ll", "11");
		
		corrections.put("Z", "2");
		corrections.put("z", "2");
		corrections.put("!", " ");
		
		corrections.put("NIA1", "MAI");
		
		corrections.put("4BR", "ABR");
		
		corrections.put("/l", " ");
		
		System.out.println(corrections.toString());
	}
	
	/**
	 * Builds 30 consecutive "day/MON" labels starting at data. For 19 Mar 2012 they run "19/MAR"
	 * to "31/MAR", then "1/ABR" to "17/ABR"; after December comes January. Date getters use the
	 * default time zone.
	 */
	private Vector<String> createDates(Date data)
	{
		Vector<String> days = new Vector<String>();
		
		Integer mesn = data.getMonth();
		Integer dayn = data.getDate();
		Integer dayspermes = daysformonth.get(mesn);
		
		for (int counter = 0; counter < 30;counter++ )
		{
			days.add(dayn + "/"+ meses[mesn].toUpperCase());
			if(dayn>=dayspermes)
			{
				mesn = (mesn +1) % 12;
				dayn = 1;
			}else
			{
				dayn = dayn + 1;
			}
		}
		
		return days;
	}

	/**
	 * Manual run: takes a band starting one third down a fixed image, converts it to mono and
	 * extracts a date starting from 19/03/2012.
	 */
	public static void main(String[] args)
	{
		MainParameters.processArguments(args);
		
		ImageUtil util = new ImageUtil();
		BufferedImage im = util.loadImage(new File("C:\\barrasabc.jpg"));
		im = im.getSubimage(0, im.getHeight()/3, 2000,im.getHeight()/3+50);
		im = util.convertToMono(im);
		
		File file = new File("C:\\half.jpg");
		util.writeImage(im, file);
			
		 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		OCRTxtEngine engine = new OCRTxtEngine();
		try
		{
			System.out.println(engine.extractData(file, sdf.parse("19/03/2012")));
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
}
