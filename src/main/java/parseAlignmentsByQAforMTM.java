/*
 * Reads the scores after "QMODE 2" in a QA file and writes them to a ".sort" file, one line per
 * template: its name, a global score, then per-position scores. For each of those lines in order,
 * it pulls that template's target/template alignment out of a PIR-style alignment file, measures
 * its coverage and writes the pair to a FASTA file under the output directory's multi folder. That
 * FASTA is then merged into a multiple alignment. The first template's data seeds the combined
 * profile and alignment tables, which go to the modelling class chosen by method.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeMap;

//multi-template modelling
public class parseAlignmentsByQAforMTM{

	/**
	 * Used only to run mkdir for the multi folder.
	 */
	Runtime r = Runtime.getRuntime();
 	Process p = null;
	/**
	 * Both fields are overwritten for every template, so the modelling step receives the values
	 * from the last template parsed.
	 */
	int targetlength = 0;
	String targetseq = "";
	public parseAlignmentsByQAforMTM(String outputdirectory, String alignmentFile, String qaFile, String targetName, String method){ 
		try{
/* Get the orderings*/
			BufferedReader in = new BufferedReader(new FileReader(qaFile));
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(qaFile+".sort"));
			// The first line is skipped; if "QMODE 2" never appears, readLine returns null and the
			// equals call throws into the outer catch.
			String line = in.readLine();
			Hashtable orderings = new Hashtable();

			//go to line that states QMODE 2
			while(!((line = in.readLine()).equals("QMODE 2"))){/*do nothing*/}
			line = in.readLine();
			StringBuffer multiline = new StringBuffer();
			String templateName = "";
			// A line whose first token has any character other than a digit or '.' (and is not
			// "X") starts a new template record; other lines continue the current one. For
			// example, "T1 0.52 1.2" opens record T1, and a following "3.4 X" is appended to it.
			do{
				StringTokenizer st = new StringTokenizer(line);
				String token = st.nextToken();
				boolean valueFlag = false;
				for(int i=0; i<token.length(); i++){
					if(token.equals("X") || token.charAt(i)=='.' || Character.isDigit(token.charAt(i))){
						//numeric value, nothing to flag
					}else{
						valueFlag = true;
					}
				}
				if(valueFlag){
					// The pending record is written only if one exists, so the first header line
					// adds no blank line.
					if(!multiline.toString().equals("")){
						dos.writeBytes(multiline.toString().trim()+"\n");
					}
					multiline = new StringBuffer();
					multiline.append(token+" ");
					templateName = token;
				}
				if(!valueFlag){ //if no letters
					multiline.append(token+" ");
				}

				while (st.hasMoreTokens()){
					String token2 = st.nextToken();
					multiline.append(token2+" ");
				}

				//get next line
				line = in.readLine();
			}while(line != null && !line.equals("END"));
			// The last record has no following header, so it is flushed here after END or end of
			// file.
			dos.writeBytes(multiline.toString().trim()+"\n");
			in.close();
			dos.close();

			//make sure multi folder exists
			String[] command = {"mkdir", outputdirectory+"/multi/"};
			p = r.exec(command);
			// Waiting ensures the folder exists before the FASTA file is opened inside it; mkdir's
			// exit status is not checked.
			p.waitFor();
			p.destroy();

/* Start parsing */
			int count = 0;
			
			Hashtable alignments = new Hashtable(); 
			Hashtable alignmentSequences = new Hashtable(); 
			Hashtable domainAssignments = new Hashtable();
			Hashtable domainInPDBAssignments = new Hashtable();
			Hashtable profiles = new Hashtable();
			TreeMap combinedProfile = new TreeMap();

			//make pairwise alignment fasta file
			DataOutputStream dostwo = new DataOutputStream(new FileOutputStream(outputdirectory+"/multi/"+targetName+"_pairwise.fasta"));

			BufferedReader ordering = new BufferedReader(new FileReader(qaFile+".sort"));
			String orderingLine = ordering.readLine();
			String templateOfInterest = "";
			int targetCount = 0;
			do{
				StringTokenizer st = new StringTokenizer(orderingLine);
				String scopCode = st.nextToken();
				// The first sorted line is the top template in QA order; its data is stored under
				// key 1.
				if(++targetCount == 1){
					templateOfInterest = scopCode;
				}
				String globalScore = st.nextToken();
				TreeMap prf = new TreeMap();
				int positionCount=0;	
				while (st.hasMoreTokens()){	
					String token2 = st.nextToken();
					++positionCount;
					// Unscored positions become 15.0000 so the Float parse succeeds; position keys
					// start at 1.
					if(token2.equals("X")){
						token2 = "15.0000";
					}
					prf.put(new Integer(positionCount),new Float(token2));
				}

				count++;
				//initialize all the strings that will be used for parsing the alignments
				String targetSeq = "";
				String templateSeq = "";
				String pdbCode = "";
				String sequenceName = "";

				// open file for reading
	               		BufferedReader in2 = new BufferedReader(new FileReader(alignmentFile));
	                	// The whole alignment file is read again for each template.
	                	String lineOfDocument = in2.readLine();
	
				boolean foundTemplate1 = false; 
				boolean foundSequence = false;
				boolean foundAlignment = false; 

				//go through the file line by line until the end
				do{
					//if line starts with the specified template
					if(lineOfDocument.startsWith(">P1;") && lineOfDocument.substring(4).trim().equals(scopCode)){
						foundTemplate1 = true;
					}
					//if line starts with another entry that is not the query
					if(lineOfDocument.startsWith(">P1;") && !lineOfDocument.substring(4).trim().equals(scopCode) && !lineOfDocument.contains("query")){
						// Headers containing "query" leave the flag unchanged, so a query entry
						// after the matching template is still collected.
						foundTemplate1 = false;
					}
					//if line starts with "sequence"
					if(lineOfDocument.startsWith("sequence")){
						foundAlignment = false;
						foundSequence = true;
					}
					//if line starts with "structure"
					if(lineOfDocument.startsWith("structure")){
						foundSequence = false;
						foundAlignment = true;
						//temp sequence name
						StringTokenizer st1 = new StringTokenizer(lineOfDocument,":");
						st1.nextToken();
						// The second colon-separated field of a "structure" line is taken as the
						// PDB code.
						sequenceName = st1.nextToken().trim();
					}
					
					if(foundTemplate1 && !lineOfDocument.startsWith(">P1;") && !lineOfDocument.startsWith("sequence") && !lineOfDocument.startsWith("structure")){
						if(foundSequence){
							targetSeq += lineOfDocument;
						}
						if(foundAlignment){
							templateSeq += lineOfDocument;
							pdbCode = sequenceName;
						}
					}
					lineOfDocument = in2.readLine();
				}while(lineOfDocument != null);
				in2.close();

				// Both strings are cut at the first "*"; if none is present, substring gets -1 and
				// throws.
				targetSeq = targetSeq.substring(0, targetSeq.indexOf("*"));
				templateSeq = templateSeq.substring(0, templateSeq.indexOf("*"));
				
				//remove hyphens before targetSeq is altered from its alignment
				targetseq = targetSeq.replaceAll("-","");
				
				//subsequent analysis uses the aligned targetSeq
				coverageOfAlignment ca1 = new coverageOfAlignment(targetSeq,templateSeq);
				targetlength = ca1.getTargetLength();
				int thisstart = ca1.getStart();
				int thisend = ca1.getEnd();
				float thispali = ca1.getPercTarg();
				
				// Records the PDB code, template name, global score, the coverage percentage and
				// the aligned start and end positions.
				domainInfo dinfo = new domainInfo(pdbCode,scopCode,new Float(globalScore),thispali,thisstart,thisend);
				alignmentSequences.put(new Integer(count),targetSeq+"\n"+templateSeq);

				domainAssignments.put(new Integer(count),dinfo);
				profiles.put(new Integer(count),prf);

				// Each template adds two FASTA records: the aligned target, then the aligned
				// template named pdbCode_scopCode.
				dostwo.writeBytes(">sequence:"+targetName+"\n"+targetSeq+"\n"+">"+pdbCode+"_"+scopCode+"\n"+templateSeq+"\n");
				orderingLine = ordering.readLine();
			}while(orderingLine != null);
			ordering.close();
			dostwo.close();
/* PARSING COMPLETED */

			new pairwiseToMultiAlignMTM(outputdirectory+"/multi/"+targetName+"_pairwise.fasta");

/* GENERATING MULTIREFINED MODELS BY MULTIPLE TEMPLATE MODELLING */
			domainInfo tmpdi = (domainInfo)(domainAssignments.get(new Integer(1)));
			domainInPDBAssignments.put(new Integer(1),tmpdi);
			TreeMap firstProfile = (TreeMap)(profiles.get(new Integer(1)));
			// The combined profile starts with the top template's scores over its covered range,
			// inclusive; a start of 5 and an end of 7 give keys 5, 6 and 7.
			for(int x = tmpdi.getStart(); x <= tmpdi.getEnd(); x++){
				Integer tmpint = new Integer(x);
				Float score = (Float)(firstProfile.get(tmpint));
				combinedProfile.put(tmpint,score);
			}

			String seq1 = (String)(alignmentSequences.get(new Integer(1)));
			alignments.put(new Integer(1),seq1);

			// Each method is compared separately; an unrecognised name runs no modelling.
			if(method.equals("multi1")){
				System.out.println("Multi-template modelling method 1 (multi1)");
				new generateMultiTemplateModelsMTM1(domainAssignments,domainInPDBAssignments,combinedProfile,alignmentSequences,alignments,profiles,outputdirectory,targetName,targetseq,targetlength);
			}

			if(method.equals("multi2")){
				System.out.println("Multi-template modelling method 2 (multi2)");
				new generateMultiTemplateModelsMTM2(domainAssignments,domainInPDBAssignments,combinedProfile,alignmentSequences,alignments,profiles,outputdirectory,targetName,targetseq,targetlength);
			}
						
			if(method.equals("multi3")){
				System.out.println("Multi-template modelling method 3 (multi3)");
				new generateMultiTemplateModelsMTM3(domainAssignments,domainInPDBAssignments,combinedProfile,alignmentSequences,alignments,profiles,outputdirectory,targetName,targetseq,targetlength);
			}
			
			if(method.equals("multi4")){
				System.out.println("Multi-template modelling method 4 (multi4)");
				new generateMultiTemplateModelsMTM4(domainAssignments,domainInPDBAssignments,combinedProfile,alignmentSequences,alignments,profiles,outputdirectory,targetName,targetseq,targetlength);
			}


		}catch(Exception e){
			// Any failure in reading, parsing or modelling ends up here and is only printed.
			System.out.println("Error with parseAlignmentsByQA!\n"+e);
		}
	}
	/**
	 * Expects five arguments in the order listed; fewer throw before the constructor runs.
	 */
	public static void main(String[]args){
		//args[0] = output directory
		//args[1] = alignment file
		//args[2] = qa scores "multiprf" file
		//args[3] = target name
		//args[4] = multi template modelling method
		new parseAlignmentsByQAforMTM(args[0],args[1],args[2],args[3],args[4]);
	}
}
