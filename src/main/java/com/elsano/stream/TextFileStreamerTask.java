package com.elsano.stream;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

/**
 * Writes each record as one comma-separated text line.
 */
class TextFileStreamerTask extends FileStreamerTask {

	// Creates a file streamer for a single queue (data) to a single file (outFile)
	public TextFileStreamerTask(String streamFileBasePathRoot, String streamFileBaseNameRoot, String uniqueFileName, BlockingQueue<FileStreamDoubleData> dataQ) {
		// Let the base class do all the work - we presume no need for any additional customisation.
		super(streamFileBasePathRoot, streamFileBaseNameRoot, uniqueFileName, dataQ);
	}

	@Override
	public boolean WriteFileData(FileStreamDoubleData data) {
		boolean retVal = true;
        String s;
        // Each line starts with the running record index, for example "0,1.2345,0.5000" followed
        // by a newline.
        s = Long.toUnsignedString(dataRecordCount) + ",";

        try {
			outFile.writeBytes(s);
			
			// Both counters advance once the index is written, even if writing the values later
			// fails.
			dataRecordCount++;
			fileRecordCount++;

            for (int i=0; i<data.numElements; i++)
            {
            	// Each value is written with four decimal places.
            	s = String.format(Locale.ROOT, "%.4f",  data.data[i]);
            	
            	if (i==(data.numElements-1))
                {
                	//terminate each record with a newline
            		s = s + '\n';
                }
                else
                {
                	s = s + ',';
                }
            	outFile.writeBytes(s);
            }
        } catch (IOException e1) {
        	System.out.println("Error: Stream File Write Fail");
            e1.printStackTrace();
            // A failed write is reported only through the return value; the exception is not
            // rethrown.
            retVal = false;
        }
        return (retVal);
	}
}
