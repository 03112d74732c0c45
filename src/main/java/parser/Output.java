package parser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Text output of a csv file.
 * Handles opening a text file, writing lines, and closing it 
 * all in a sinple way
 * 
 */
public class Output {
    private FileWriter writer;
    private boolean headersDone;
    
    /**
     * Open a file to write, whether it exists or not.
     * Appends to files if they exist
     * @param filename
     */
    public Output(String filename) {
    	// If opening fails, the exception is printed and the program exits with status 1.
    	try{
    		File file = new File(filename);
    		if (!file.exists()){
    			file.createNewFile();
    			writer = new FileWriter(file);
    			headersDone = false;
    		}
    		else{
    			// An existing file is assumed to already carry a header row, so headersDone starts
    			// true and no second header is written when appending.
    			writer = new FileWriter(file, true);
    			headersDone = true;
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
    }
    
    /**
     * This method writes out the header line (config parameters, role/strategy
     * or payoff column, and feature names)
     * @param array observations of an EGTA game, or null
     * @param obs single observation, or null
     * @param allObs whether the headers come from the EGTA observations
     */
    public void addFirstLine(JSONArray array, JSONObject obs, boolean allObs) {
    		try{
	    		JSONObject features = null;
	    		String strToAdd = "";
	    		// Header source is chosen by the flag/argument pairing: EGTA mode needs array with
	    		// obs null, single mode needs obs with array null. Any other combination leaves
	    		// features null and writes only an empty line.
	    		if (allObs && obs == null){
	    			// Add role of symmetry group
	    			JSONObject firstObs = (JSONObject) array.get(0);
			        // The column label comes from the first symmetry group of the first
			        // observation, for example "buyer_ZI" from role "buyer" and strategy "ZI".
			        JSONObject sg = (JSONObject)((JSONArray)firstObs.get("symmetry_groups")).get(0);
			        strToAdd = sg.get("role")+"_"+sg.get("strategy");
	    			features = (JSONObject) firstObs.get("features");
	    		}
	    		else if (!allObs && array == null){
	    			strToAdd = "payoff";
	    			features = (JSONObject) obs.get("features");
	    		}
			    if (features != null){
			    	ArrayList<String> featureTypes = new ArrayList<String>(features.keySet());
			    	// Feature groups are sorted by name so header order matches the sorted order
			    	// readFeatureInfo uses for values.
			    	Collections.sort(featureTypes);
			    	JSONObject config = (JSONObject)features.get(Parser.CONFIG_KEY);
			    	// Config keys are not sorted here; their order must agree with the unsorted
			    	// keySet order readConfigInfo uses for the values.
			    	ArrayList<String> params = new ArrayList<>(config.keySet());
			    	// Output first config variables
			    	Iterator<String> paramIt = params.iterator();
		        	while (paramIt.hasNext()){
		        		String key = paramIt.next();
		        		addValue(key);
			    	}
		        	// Give column for role and strategy name of this symmetry group
        			addValue(strToAdd);
        			
		        	Iterator<String> it = featureTypes.iterator();
		        	while (it.hasNext()){
		        		String key = it.next();
		        		// The group under the empty key is skipped because its keys were already
		        		// written as the config columns above.
		        		if (!key.equals(Parser.CONFIG_KEY)){
		        			JSONObject featureGroup = (JSONObject) features.get(key);
	        				ArrayList<String> subFeatures = new ArrayList<String>(featureGroup.keySet());
					        //Iterate through the inner JSON of the group of features 
					        Iterator<String> jt = subFeatures.iterator();
					        while(jt.hasNext()){
					        	String inner_key = jt.next();
					        	addValue(key+"_"+inner_key);
					        }
		        		}
		        	}
			    }
			    // Set before endLine so that even a header with no feature columns counts as
			    // written.
			    headersDone = true;
			    endLine();
    		} catch (Exception e){
    			e.printStackTrace();
    		}
    }
    
    /**
     * This method writes out variables (features and payoffs)
     * @param s: string to write
     */
    public void addValue(Object s) {
    	try{
    		// A null value is written as the text "null" so the columns stay aligned.
    		if (s != null){
	    		this.writer.append(s.toString());
	    	    this.writer.append(',');
    		}
    		else{
    			this.writer.append("null");
	    	    this.writer.append(',');
    		}
    	}
    	catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Move to the next line.
     */
    public void endLine() {
	    try {
	    	this.writer.append('\n');
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
    }
    
    /**
     * Close the file.
     */
    public void endDocument() {
	    try {
	    	// Must be called once at the end; values appended earlier may sit buffered in the
	    	// writer until flushed.
	    	writer.flush();
	    	writer.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
    }
    
    /**
     * Returns whether the headers are written or not
     */
    public boolean getHeadersDone() {
	    return headersDone;
    }
}
