/*
 * Loads a language text resource as an array of lines and returns them by index. The constructor
 * checks the file exists through the GameCanvas, then readLines cuts the buffer at each LF byte.
 */
package Shadow;

import java.io.DataInputStream;

public class LanguageTable
{
private boolean loaded;
private int languageIndex;
private int lineCount;
private Class resourceClass=this.getClass();
private GameCanvas resources;
public String[] lines;

//Reads a resource as CR/LF terminated lines; scanType 1 also stores the line count
private String[] readLines(String resourceName,int scanType)
{
byte[] buffer;
int fileSize;
int lines,lineStart;
String[] textArray;

fileSize=resources.getResourceSize(resourceName);
buffer=new byte[fileSize];
DataInputStream dataInput=new DataInputStream(resourceClass.getResourceAsStream(resourceName));
try{dataInput.readFully(buffer);}catch(Exception exp){System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");}
try{dataInput.close();}catch(Exception exp){}
System.out.println("file_size=" + fileSize);

lines=0;
// Only LF-terminated lines are counted, so text after the last LF is not stored.
for(int n=0;n<fileSize;n++)if(buffer[n]==10)lines++;
if(scanType==1)lineCount=lines;
textArray=new String[lines];
lines=0;lineStart=0;
for(int n=0;n<fileSize;n++)
  {
  if(buffer[n]==10)
    {
    // The byte before each LF is dropped as the CR; for "ab\r\n" the LF is at 3 with lineStart 0,
    // giving length 2 and "ab".
    textArray[lines]=new String(buffer,lineStart,n-lineStart-1);
    n++;lineStart=n;lines++;
    }
  }

return textArray;
}

public String[] readLines(String resourceName)
{
return readLines(resourceName,0);
}

LanguageTable(GameCanvas resources)
{
lineCount=0;
languageIndex=0;
lines=null;
this.resources=resources;
String languageFile="/lang01.txt";
if(  !this.resources.resourceExists(languageFile)  ){System.out.println("No languages files found");loaded=false;return;}
lines=readLines(languageFile,1);
}
  
public int getLanguageIndex(){return languageIndex;}

public String getLine(int n)
{
String useLine;
// If the file was missing, lineCount stays 0, so every index yields "NULL" without touching the
// null array.
if(n>=lineCount || n<0)useLine="NULL"; else useLine=lines[n];
return useLine;
}
}
