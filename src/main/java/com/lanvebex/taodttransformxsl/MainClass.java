/*
 * Applies an XSL stylesheet to an XML file with the JAXP transformer, writes the result to an HTML
 * file, and can then insert extra head content into that file. main first checks that the required
 * flags are present, then reads each flag with its value and opens the output stream. It runs the
 * transform into that stream and, if a head file was given, rereads the output, inserts the head
 * text and rewrites the file in place. Errors from opening files or transforming are printed and
 * end the run with exit code 1, and other I/O errors are rethrown unchecked.
 */
package com.lanvebex.taodttransformxsl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MainClass
{
	/**
	 * main requires exactly this many -xsl, -xml and -oHTML tokens in args; -htmlHead is not
	 * counted.
	 */
	final static int NB_MANDATORY_OPTIONS = 3;
	
	/**
	 * Prints usage only; each caller chooses its own exit code.
	 */
	public static void PrintHelp ()
	{
		System.out.println ("Usage: TAODTTransformXSL -xsl xxx -xml xxx -oHTML xxx");
		System.out.println ("\n     -xsl xxx: XSL file");
		System.out.println ("     -xml xxx : XML file");
		System.out.println ("     -htmlHead xxx : (optional) HTML file containing head bloc to append to head bloc in result file");
		System.out.println ("     -oHTML xxx : HTML file to generate");
		System.out.println ("     -h  : Print this message");
	}
	
    public static void main (String[] args) 
    {
    	StreamSource styleSource = null;
    	StreamSource xmlSource = null;
    	String htmlHeadFile = null;
        FileOutputStream out_stream = null;
        String outFileName = null;
        
    	// Command line settings //
        if (args.length < 1)
        {
        	// No arguments is an error exit, while -h as the first argument exits with 0.
        	PrintHelp ();
        	System.exit (-1);
        }
        else if (args[0].compareTo ("-h") == 0)
        {
        	PrintHelp ();
        	System.exit (0);
        }
        else
        {
        	// Count mandatory args in command line 
        	int nb_mandatory = 0;
        	// Every token is checked, including option values, so a value spelled like a flag also
        	// counts.
        	for (String arg : args)
        	{
        		if ((arg.compareTo ("-xsl") == 0)
        			|| (arg.compareTo ("-xml") == 0)
        			|| (arg.compareTo ("-oHTML") == 0))
        			nb_mandatory++;
        	}
        	
        	// If a mandatory arg is missing, exit
        	if (nb_mandatory != NB_MANDATORY_OPTIONS)
        	{
        		PrintHelp ();
        		System.exit (-1);
        	}
        }
        
	    try 
	    {
	    	// Read settings in command line args
	        for (int i = 0; i < args.length; i++)
	        {
	        	// Each flag consumes the next argument; a flag in last position has no value, so
	        	// usage is printed and the run exits.
	        	if(args[i].compareTo ("-xsl") == 0)
	        	{
	        		if (i < args.length - 1)
	        		{
	        			i++;
	        			styleSource = new StreamSource (args[i]);
	        		}
	        		else
	        		{
	        			PrintHelp ();
	            		System.exit (-1);
	        		}
	        	}
	        	else if(args[i].compareTo ("-xml") == 0)
	        	{
	        		if (i < args.length - 1)
	        		{
	        			i++;
	        			xmlSource = new StreamSource (args[i]);
	        		}
	        		else
	        		{
	        			PrintHelp ();
	            		System.exit (-1);
	        		}
	        	}
	        	else if(args[i].compareTo ("-htmlHead") == 0)
	        	{
	        		if (i < args.length - 1)
	        		{
	        			i++;
	        			htmlHeadFile = args[i];
	        		}
	        		else
	        		{
	        			PrintHelp ();
	            		System.exit (-1);
	        		}
	        	}
	        	else if(args[i].compareTo ("-oHTML") == 0)
	        	{
	        		if (i < args.length - 1)
	        		{
	        			i++;
	        			outFileName = args[i];
		        		// The output file is created or truncated here, during parsing, before the
		        		// transform runs.
		        		out_stream = new FileOutputStream (outFileName);
	        		}
	        		else
	        		{
	        			PrintHelp ();
	            		System.exit (-1);
	        		}
	        	}
	        	else
	        	{
	        		// Any other token, including a stray value, ends the run with exit code 1.
	        		System.out.println ("## ERROR: unknown option " + args[i]);
	        		PrintHelp ();
	        		System.exit (1);
	        	}
	        }
	        
	        //Generate HTML file
	        Result result = new StreamResult (out_stream);
	        // A new factory and transformer are built from the stylesheet on each run, and the
	        // transform writes straight into the stream opened during parsing, closed once it is done.
	        TransformerFactory factory = TransformerFactory.newInstance();
	        Transformer transformer = factory.newTransformer (styleSource);
        	transformer.transform (xmlSource, result);
        	out_stream.close ();
	        
        	//Append head bloc to HTML file
	        if ((htmlHeadFile != null)
	        	&& (out_stream != null))
	        {
	        	// Read data in computed HTML file
	        	BufferedReader htmlReader = new BufferedReader(new FileReader(outFileName));
	        	// The generated file is read line by line with "\n" restored, so positions found
	        	// by indexOf refer to the text that is written back.
	        	StringBuilder sbHtmlFileData = new StringBuilder();
	        	String line;
	        	while ((line = htmlReader.readLine()) != null)
	        	    sbHtmlFileData.append(line).append("\n");
	        	String sHtmlFileData = sbHtmlFileData.toString();
	        	htmlReader.close();
	        	
	        	// Read data in HTML header file
	        	BufferedReader headReader = new BufferedReader(new FileReader(htmlHeadFile));
	        	// Header lines are joined with no separator, so line breaks inside the head file
	        	// are dropped.
	        	StringBuilder sbHeadData = new StringBuilder();
	        	while ((line = headReader.readLine()) != null)
	        	    sbHeadData.append(line);
	        	String sHeadData = sbHeadData.toString();
	        	headReader.close();
	        	
	        	// try to find "<head>" in computed HTML file
	        	StringBuilder sbHtmlFile = new StringBuilder(sHtmlFileData);
	        	// indexOf finds only the first literal "<head>", so a tag with attributes such as
	        	// <head lang="en"> does not match.
	        	int posHead = sHtmlFileData.indexOf ("<head>");
	        	
	        	// If "<head>" is not in computed file, insert the whole
	        	// header file data before "<body>" (or at position 6);
	        	// otherwise insert the content of the header file's "<head>" bloc
	        	if (posHead < 0)
	        	{
	        		// With no head tag, the whole header text goes just before "<body>", or before the
	        		// white space right in front of it; for "<html>\n<body>", <body> is at 7, so the
	        		// text is inserted at 6, just after "<html>".
	        		int posBody = sHtmlFileData.indexOf ("<body>");
	        		if ((posBody > 0) && Character.isWhitespace (sHtmlFileData.charAt (posBody - 1)))
	        			posBody--;
	        		if (posBody >= 0)
	            		sbHtmlFile.insert (posBody, sHeadData);
	            	else
	            		sbHtmlFile.insert (6, sHeadData);
	        	}
	        	else
	        	{
	        		// Adding 6, the length of "<head>", skips the tag, so only the header's inner
	        		// content is copied, just after the generated file's "<head>"; a header file
	        		// without these tags is copied whole.
	        		int startPosHead = sHeadData.indexOf ("<head>");
	        		startPosHead = (startPosHead < 0) ? 0 : startPosHead + 6;
	        		int endPosHead = sHeadData.indexOf ("</head>");
	        		if (endPosHead < 0)
	        			endPosHead = sHeadData.length ();
	        		sbHtmlFile.insert (posHead + 6, sHeadData.substring (startPosHead, endPosHead));
	        	}
	        	
	        	// Overwrite existing file
	        	// FileWriter truncates the output file and replaces the transform result with the
	        	// merged text plus one line separator.
	        	BufferedWriter writer = new BufferedWriter (new FileWriter (outFileName));
	        	writer.write (sbHtmlFile.toString ());
	        	writer.newLine();
	        	writer.close();
	        }
	    }
	    catch (FileNotFoundException | TransformerFactoryConfigurationError | TransformerException exc) 
	    {
	    	// These failures are printed, and the run ends with exit code 1.
	    	exc.printStackTrace();
	    	System.exit (1);
	    }
        catch (IOException ioe) 
	    {
	        // Other I/O failures, such as read or write errors while merging the head, propagate
	        // as unchecked exceptions.
	        throw new RuntimeException(ioe);
	    }
    }
}
