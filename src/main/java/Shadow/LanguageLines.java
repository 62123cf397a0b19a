/*
 * Loads the lines of /lang01.txt at construction and hands them out by index through get, with
 * lineCount as the bound. readLines sizes its buffer with GameScreen.resourceSize, reads the class
 * resource fully and splits it at each newline byte. loadLines does the same for another file
 * without changing that bound.
 */
package Shadow;

import java.io.DataInputStream;

public class LanguageLines {
    private boolean loaded;
    private int count;
    private Class resourceOwner;
    private int lineCount;
    private GameScreen resources;
    public String lines[];

    private String[] readLines(String fileName,int setLineNumbers)
    {
        int fileLength = resources.resourceSize(fileName);
        byte readBuffer[] = new byte[fileLength];
        DataInputStream in = new DataInputStream(resourceOwner.getResourceAsStream(fileName));
        try
        {
            in.readFully(readBuffer);
        }
        catch (Exception ie)
        {
            // A failed read is only printed, and parsing continues on whatever the buffer holds.
            System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
        }
        try
        {
            in.close();
        }
        catch (Exception ie)
        {
            //can't do anything
        }
        //count the newline characters - each one ends a line
        System.out.println("file_size="+fileLength);
        int i=0;
        int j=0;
        int z=0;
        int lineCounts=0;
        //get the number of '\n' cahracters in the file
        for(z=0;z<fileLength;z++)
        {
        if(readBuffer[z]==10)
        {
          lineCounts++;
        }
        }//end for

       if(setLineNumbers==1)
        lineCount=lineCounts;

       // Only text ending in a newline becomes a line; bytes after the last newline are dropped.
       String tempLines[] = new String[lineCounts];
       int startString=0;

       for(j=0;j<fileLength;j++)
        {
            if(readBuffer[j]==10)
            {
              // The length leaves out the byte before each newline, such as the CR of CRLF: with
              // CRLF endings, lines ab and cd come back as "ab" and "cd".
              tempLines[i]=new String(readBuffer,startString, j-startString-1);
              j++;
              startString=j;
              i++;
            }
        }//end for
        return tempLines;


    }
    public String[] loadLines(String fileName)
    {
            return readLines(fileName,0);
    }


    LanguageLines(GameScreen rm)
    {
        resourceOwner = getClass();
        lineCount = 0;
        count = 0;
        lines = null;
        resources = rm;

        String fileName="/lang01.txt";

        //if the file does not exist
        if(!resources.resourceExists(fileName))
        {
        System.out.println("No languages files found");
        // With the file absent, lines stays null and lineCount stays 0, so get returns "NULL" for
        // every index.
        loaded = false;
        return ;
        }


        lines=readLines(fileName,1);

    }

    public int getCount()
    {
        return count;
    }

    public String get(int index)
    {
        if(index<lineCount && index >=0)
        {
            return lines[index];
        }
        return "NULL";
    }
}
