/*
 * Command-line extractor that reads its options into instance fields, checks them, then hands each
 * input file to a SerialRing built from those fields. go calls parseCommandLine first, so every
 * field is set before any file is processed. A bad option, a bad value or a missing file leads to
 * help, which ends the process. Each file is then opened, shown and closed in turn, and a failure
 * on one file does not stop the rest.
 */
import ca.syberia.util.NmxDateFormat;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class SerialExtract
{
   static final String    version    = "SerialExtract Version 1.21";
   static final String    copyright  = "Copyright (C) 1999-2001 Example Seismic Inc. ";
   static final String    rights     = "All rights reserved.";
   /**
    * Holds one uppercase letter (S, H, D or R) and defaults to R.
    */
   private String         mode;
   private Vector         filenames;
   /**
    * Zero here means the option was not given, and the zero is passed to SerialRing unchanged.
    */
   private long           startTimeSecs ;
   private long           durationSecs ;
   private String         outDirectory ;
   private boolean        isMultiOutputFile ,isTimeUnformatted;

   public SerialExtract()
   {
      mode = "R";                         // mode is regular by default
      filenames = new Vector ();
      startTimeSecs = 0;
      durationSecs  = 0;
      outDirectory  = null;
      isMultiOutputFile = false;
      isTimeUnformatted = false;
   }
   
   
   /**
    * Calls System.exit, so callers never continue after it, and the exit status is 0 even when it
    * reports an error.
    */
   private void help()
   {
      System.out.println ();
      System.out.println ("Usage:");
      System.out.println ("SerialExtract [mode] fileSpec [-s startTime -d duration] [-o outputDirectory] [-g]");
      System.out.println ("where [mode] is -s: summary, -h: hourly summary, -d: debug, -r: regular(default)");
      System.out.println ("      [fileSpec] : a pathname where its filename may contain validcard * and ?");
      System.out.println ("      [startTime] is of format: yyyy-mm-dd-hh-mm-ss");
      System.out.println ("      [duration] : integer in seconds");
      System.out.println ("      [outputDirectory] : directory for output files");
      System.out.println ("      [-g] : if specified, different files, seperated by gap, will be generated");
      System.out.println ("      [-u] : if specified, all dates are displayed as seconds, not date/time format");
      System.out.println ();
      System.exit (0);
   }

   private void parseCommandLine (String[] args)
   {
	  String startTime = null;
	  String duration = null;
      int numArgs = args.length ;
      if ( numArgs < 1 ) help();
        
      int next = 0 ;
      // Only the second character of the switch is read, so "-hourly" gives mode H and "-x" is
      // rejected.
      if ( next < numArgs && args[next].length() >= 2 && args[next].startsWith("-") )
      {
         mode = args[next].substring(1,2).toUpperCase();
         if ( !mode.equals("S") && !mode.equals("H") && !mode.equals("D") && !mode.equals("R"))
         {
            System.out.println ("Unsupported extraction mode switch: "+args[next]);
            help();
         }
         next ++ ;
      }
      
      // At least one file name must come before the next dash option.
      if (next == numArgs || args[next].startsWith("-") )
      {
         System.out.println ("Missing input file specification!");
         help();
      }
      
      // Every argument up to the first one starting with a dash is taken as an input file name.
      while ( next < numArgs && !args[next].startsWith("-") )
      {
          filenames.addElement (args[next++]);
      }
      
      // Options are accepted only in the order -s, -d, -o, -g, -u. The ++next in the condition
      // moves past the flag, so a flag given as the last argument leaves next equal to numArgs and
      // its value unset.
      if (next < numArgs && args[next].equalsIgnoreCase("-S") && ++next<numArgs )
      {
         startTime = args[next++] ;
      }

      if (next < numArgs && args[next].equalsIgnoreCase("-D") && ++next<numArgs )
      {
          duration = args[next++] ;
      }

      if (next < numArgs && args[next].equalsIgnoreCase("-O") && ++next<numArgs )
      {
          outDirectory = args[next++] ;
      }
	  
	  if (next < numArgs && args[next].equalsIgnoreCase("-G"))
	  {
		  isMultiOutputFile = true;
		  next++;
	  }

	  if (next < numArgs && args[next].equalsIgnoreCase("-U"))
	  {
		  isTimeUnformatted = true;
		  next++;
	  }
	  // Anything left over, such as an unknown or out-of-order option, ends in help.
	  if ( next < numArgs )
		  help() ;
      
      if ( startTime != null )
      {
    	  NmxDateFormat  dateFormat = new NmxDateFormat ();
          // getTime returns milliseconds, so dividing by 1000 gives epoch seconds, and a time
          // before the epoch gives a negative value, which is refused.
          startTimeSecs = dateFormat.parseDate(startTime).getTime()/1000 ;
          if ( startTimeSecs < 0 )
          {
          	System.out.println("Invalid start time") ;
          	help();
          }
      }
        
      if ( duration != null )
      {
    	  try
    	  {
    		  // A value that is not an integer, such as "10s", makes parseInt throw and ends in
    		  // help.
    		  durationSecs = Integer.parseInt(duration) ;
    	  }
    	  catch (Exception ex)
    	  {
    		  System.out.println("Duration error.") ;
    		  help();
    	  }
      }
	    
      // The parent of the absolute path of "temp" is the current working directory, which becomes
      // the default output directory.
      if ( outDirectory == null )
      {
    	  File  dir = new File("temp");
    	  File absoluteDir = new File (dir.getAbsolutePath());
    	  outDirectory = new File(absoluteDir.getParent()) . getAbsolutePath() ;
      }
	    
      // check if outputDirectory exists , if not, create it
      File  dir = new File(outDirectory);
      if ( !dir.isDirectory())
      {
    	  // mkdirs also creates any missing parent directories.
    	  if ( dir.mkdirs())
    		  System.out.println("created output directory: "+dir.getAbsolutePath());
    	  else
    	  {
    		  System.out.println("cannot create output directory:"+outDirectory);
    		  help();
    	  }
      }
      
      // verify the file existence
      
      boolean  errors = false ;
      // Every name is checked before stopping, so all bad files are reported in one run.
      Enumeration enu = filenames.elements() ;
      
      while (enu.hasMoreElements())
      {
    	  File file = new File(enu.nextElement()+"") ;
          if ( !file.isFile() || file.isDirectory() ) 
          {
              errors = true ;
              System.out.println (""+file+" is not a file");
          }
      }
      if (errors)
      	help();
   }
    
   public void go (String[] args)
   {
      System.out.println (version);
      System.out.println (copyright+rights);
      parseCommandLine (args);
       
      System.out.println ("mode is "+mode) ;
      System.out.println ("filenames is "+filenames) ;
      System.out.println ("startTime is "+startTimeSecs) ;
      System.out.println ("duration  is "+durationSecs) ;
      System.out.println ("outDirectory is "+outDirectory) ;
      System.out.println ("isMultiOutputFile is "+isMultiOutputFile) ;
      System.out.println ("isTimeUnformatted is "+isTimeUnformatted) ;
      
      Enumeration enu = filenames.elements() ;
      
      // Files are processed one after another in the order given on the command line.
      while (enu.hasMoreElements())
      {
          String f = (String) enu.nextElement() ;
          SerialRing ser = new SerialRing (mode,f,startTimeSecs,durationSecs,outDirectory,isMultiOutputFile,isTimeUnformatted);
          
          try
          {
             System.out.println() ;
             System.out.println("processing file: "+f) ;
             ser.open();
             ser.show(); 
          }
          catch (Exception ex)
          {
             // Any exception from open or show is printed, and the loop goes on to the next file.
             System.out.println (f+" is not in ring buffer file format:"+ex);
          }
          finally
          {
             // close runs whether or not open or show failed.
             ser.close();
          }
      }
   }

   static public void main (String[] args)
   {
      SerialExtract  serial = new SerialExtract();
      serial.go (args);
   }
}
