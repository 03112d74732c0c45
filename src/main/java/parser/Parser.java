package parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This program opens a json file in the format generated from the game
 * simulator and puts it in csv format.
 * 
 *
 */
public class Parser {
	
	private JSONParser parser;
	private Output output;
	private static int numColumns;
	private static String observationFile;
	private static String directory;
	private static String[] varValues;
	/**
	 * Feature group holding configuration parameters, looked up under the empty key and skipped in
	 * the feature columns.
	 */
	public static String CONFIG_KEY = "";
	public static String SPEC_FILE = "simulation_spec.json";
	
	public Parser(String filename){
		parser = new JSONParser();
		output = new Output(filename);
	}
	
	public static void main(String[] args) {
		Parser p = null;
		// -1 means no directory-derived columns; only the three-argument form sets a positive
		// count.
		numColumns = -1;
		//No variable columns added
        if(args.length == 1){
        	observationFile = args[0];
        	// Drops the last five characters, assumed to be ".json", for example "game.json"
        	// becomes "game.csv".
        	String outputFilename = observationFile.substring(0, observationFile.length()-5)+".csv";
            p = new Parser(outputFilename);
            p.readEGTAFile();
        }
        // Variable columns for the only varying condition
        else if(args.length == 2){
            String outputFilename = args[0];
        	directory = args[1];
            p = new Parser(outputFilename);
            String[] ext = {"json"};
            Iterator<File> it = FileUtils.iterateFiles(new File(directory), ext, false);
            while (it.hasNext()){
            	File f = it.next();
            	// The simulation spec file sits next to the observations but is not an
            	// observation, so it is skipped.
            	if (!f.getName().equals(SPEC_FILE)) p.readObservationFile(f);
            }
        }
        // Variable columns specified for multiple conditions
        else if(args.length == 3){
        	String outputFilename = args[0];
        	directory = args[1];
        	numColumns = Integer.parseInt(args[2]);
        	p = new Parser(outputFilename);
        	String[] ext = {"json"};
            Iterator<File> it = FileUtils.iterateFiles(new File(directory), ext, false);
            while (it.hasNext()){
            	File f = it.next();
            	if (!f.getName().equals(SPEC_FILE)) p.readObservationFile(f);
            }
        }
        else
        	System.exit(1);
        p.endDocument();
	}
	
	/**
	 * Extract game information from an EGTA game.
	 * The first method called on an EGTA game, extracts the highest-level 
	 * game data and calls submethods to convert the rest of it.
	 */
	public void readEGTAFile() {
		File f = new File(observationFile);
		JSONObject jso = loadFile(f);
		// Only the first profile is read; every observation in it becomes one row.
		JSONObject profile = (JSONObject)((JSONArray)jso.get("profiles")).get(0);
		JSONArray obs = (JSONArray)profile.get("observations");
		//If this is the first observation add the column labels
		if (!output.getHeadersDone()) output.addFirstLine(obs, null, true);
		for(int o = 0; o < obs.size(); o++){
			JSONObject info = (JSONObject) obs.get(o);
			JSONObject sg = (JSONObject)((JSONArray)info.get("symmetry_groups")).get(0);
			readConfigInfo(info);
			readPlayerInfo(sg);
			readFeatureInfo(info);
			output.endLine();
		}
		
	}
	
	
	public void readObservationFile(File f) {
		JSONObject jso = loadFile(f);
		// Adding columns from the directory for multiple conditions
		if (numColumns > 0){
			// The directory name is split on underscores, for example "cda_rate_5_size_10" gives
			// ["cda","rate","5","size","10"]: odd indexes are variable names, even indexes are
			// values. The element count minus one must be even.
			varValues = Parser.directory.split("[_]+");
			if ((varValues.length-1) % 2 != 0) {
				System.err.println("ERROR: Directory name does not follow the format [market type]_[variable 1]_[value 1]_...");
				System.exit(1);
			}
			if (!output.getHeadersDone()){
				// Names are at indexes 1,3,... below numColumns*2; with numColumns 2 and the
				// example above that gives "rate" and "size".
				for(int j = 1; j < Math.min(varValues.length, numColumns*2); j+=2)
					output.addValue(varValues[j]);
				output.addFirstLine(null, jso, false);
			}
			// Values are at indexes 2,4,... up to numColumns*2, giving "5" and "10" in the same
			// example, which lines each value up under its name.
			for (int j = 2; j < Math.min(varValues.length, numColumns*2+1); j+=2)
				output.addValue(varValues[j]);
		}
		else{
			if (!output.getHeadersDone())
				output.addFirstLine(null, jso, false);
		}
		
		// Config, payoff, then features: this order must match the header order written by
		// addFirstLine.
		readConfigInfo(jso);
		readPlayerInfo(jso);
		readFeatureInfo(jso);
		output.endLine();
	}
	
	public void readConfigInfo(JSONObject obj) {
	    JSONObject features = (JSONObject) obj.get("features");
	    if (features != null){
        	JSONObject config = (JSONObject) features.get(CONFIG_KEY);
 	        ArrayList<String> subFeatures = new ArrayList<String>(config.keySet());
 	        //Iterate through the inner JSON of the set of parameters
	        Iterator<String> jt = subFeatures.iterator();
	        while(jt.hasNext()){
				Object value = config.get(jt.next());
				output.addValue(value);
	        }
	    }
	}
	
	/**
	 * This method extracts relevant information describing the 
	 * players in the game.
	 * @param obj JSON which describes the players in the game
	 */
	public void readPlayerInfo(JSONObject obj) {
	    // A file without players still gets a payoff column, filled with 0, so rows stay aligned.
	    if (obj.get("players") != null){
	    	output.addValue(((JSONObject)((JSONArray)(obj.get("players"))).get(0)).get("payoff"));
	    }
	    else
	    	output.addValue(0);
	}
	
	/**
	 * This method extracts relevant information describing the 
	 * features in the game.
	 * @param obj JSON which describes the features in the game
	 */
	public void readFeatureInfo(JSONObject obj) {
	    JSONObject features = (JSONObject) obj.get("features");
	    if (features != null){
	        ArrayList<String> featureTypes = new ArrayList<String>(features.keySet());
	        Collections.sort(featureTypes);
	        Iterator<String> it = featureTypes.iterator();
	        while (it.hasNext()){
	        	String key = it.next();
	        	if (!key.equals(CONFIG_KEY)){
	        		JSONObject featureGroup = (JSONObject) features.get(key);
	        		ArrayList<String> subFeatures = new ArrayList<String>(featureGroup.keySet());
			        //Iterate through the inner JSON of the group of features 
			        Iterator<String> jt = subFeatures.iterator();
			        while(jt.hasNext()){
						Object value = featureGroup.get(jt.next());
						output.addValue(value);
			        }
	        	}
	        }
	    }
	}

	/**
	 * End the document
	 */
	public void endDocument() {
		output.endDocument();
	}
	
    /**
     * Converts a file to a JSON object
     * @param file The file to convert
     * @returns JSON object representing the file
     */
    public JSONObject loadFile(File file) {
        try(FileInputStream stream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(stream)){
            // The reader and stream are closed on leaving; on a read or parse failure the error is
            // printed and the program exits with status 1.
            return (JSONObject)parser.parse(reader);
        } catch (Exception e){
            e.printStackTrace();
            System.exit(1);
        }
        return null;
    }
}
