/*
 * Picks extra template domains by coverage, then builds a Modeller model from every template
 * picked. Walking candidates from key 2, it accepts any domain whose range holds at least one
 * residue missing from the shared scores map. It appends that domain to selected and copies the
 * domain's alternative distances over its range. Distance sums are computed only for the log line.
 * The chosen set then yields a digit-coded residue view, multi_temp4.py, downloaded and
 * chain-copied template files, and a bash run that leaves ATOM lines in <target>_multi_temp4.pdb.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeMap;

// select templates that add coverage and build a Modeller model from them

public class generateMultiTemplateModelsMTM4 {

  /**
   * Runtime shared by every external command launched below.
   */
  Runtime r;
  /**
   * Most recent child process, reused for each step; waitFor keeps the steps strictly in sequence.
   */
  Process p;
  
  /**
   * The tables are looked up by integer keys 1..size(). scores, selected and selectedAlignments
   * are updated in place and carry the result back to the caller.
   */
  public generateMultiTemplateModelsMTM4(Hashtable<Integer,domainInfo> domains, Hashtable<Integer,domainInfo> selected, TreeMap<Integer,Float> scores, Hashtable<Integer,String> alignments, Hashtable<Integer,String> selectedAlignments, Hashtable<Integer,TreeMap<Integer,Float>> altScores, String dStrDir, String targetCodeS, String sequenceS, int totResidues) {
    r = Runtime.getRuntime();
    p = null;
    
    try {
      // Candidates start at key 2, and key 1 is not judged. A missing key yields null, and the
      // resulting exception ends the run in the catch.
      for (int d = 2; d < domains.size() + 1; d++) {
        domainInfo currentD = domains.get(new Integer(d));
	String alignment = alignments.get(new Integer(d));
	TreeMap<Integer,Float> altScore = altScores.get(new Integer(d));
        int start = currentD.getStart();
        int stop = currentD.getEnd();
	int alignCount = 0;
	int extraCount = 0;
	float totScore = 0f;
	float altScoreT = 0f;
        // Splits the range into residues already scored (overlap, added to both sums) and residues
        // not yet scored (extra).
        for (int i = start; i <= stop; i++) {
		if (scores.containsKey(new Integer(i))) {
			totScore+=scores.get(new Integer(i)).floatValue();
			altScoreT+=altScore.get(new Integer(i)).floatValue();
			alignCount++;
		}
		if (!scores.containsKey(new Integer(i))) {
			extraCount++;
		}
        }
	// Example: range 10..14 with scores at 10..12 gives extra 2, so the domain is accepted even if
	// its alternative sum is higher. A range lying wholly inside scored residues has extra 0 and
	// is skipped.
	if (extraCount >= 1) {
	System.out.println("Including alignment - "+currentD.getSCOPcode()+": overlap = "+alignCount+", extra coverage = "+extraCount+", new dist score = "+altScoreT+", old dist score = "+totScore);
	// Appending at size()+1 keeps keys consecutive for the loop that walks selected from 1.
	selected.put(new Integer(selected.size() + 1), currentD);
        selectedAlignments.put(new Integer(selectedAlignments.size() + 1), alignment);
        // Newly covered residues gain a score here, so a later candidate over the same residues
        // adds no extra coverage.
        for (int i = start; i <= stop; i++) {
          Float g = altScore.get(new Integer(i));
          scores.put(new Integer(i), g);
        }
	}
	if (extraCount < 1) {
        System.out.println("Not including alignment: - "+currentD.getSCOPcode()+" overlap = "+alignCount+", extra coverage = "+extraCount+", new dist score = "+altScoreT+", old dist score = "+totScore);
	}
      }


      System.out.println(selected.size());
      if (selected.size() > 0) { // at least 1 template

      StringBuffer alignAll100 = new StringBuffer();
      StringBuffer alignAll10 = new StringBuffer();
      StringBuffer pir = new StringBuffer();
      
      StringBuffer multi = new StringBuffer();
      StringBuffer commaList = new StringBuffer();
      for (int d = 1; d < selected.size() + 1; d++) {
        domainInfo currentD = selected.get(new Integer(d));
        int start = currentD.getStart();
        int stop = currentD.getEnd();
        String scopCode = currentD.getSCOPcode();
	multi.append("'"+scopCode+"', ");
	commaList.append(currentD.getPDBcode()+",");
	pir.append(">P1;"+scopCode+"\n");
	pir.append("structureX:"+scopCode+": : : : :::"+"0.00:0.00"+"\n");

        // Sequence letter inside the domain's range, gap elsewhere, one column per residue
        // 1..totResidues.
        for (int i = 1; i < totResidues + 1; i++) {
          if (i >= start && i <= stop) {
            alignAll100.append(sequenceS.charAt(i - 1));
	    pir.append(sequenceS.charAt(i - 1));
            Float score = scores.get(new Integer(i));
            float e = 5.0f;
            // Weight is round(10/(1+(s/5)^2)): distance 0 gives 10, 5 gives 5 and 10 gives 2.
            int wValue = Math.round((1.0f/(1.0f + ((score.floatValue())/e)*((score.floatValue())/e)))*10.0f); 
            // 10 is lowered to 9 so every weight fits one character.
            if (wValue == 10) {
              wValue = 9;
            }
            alignAll10.append(wValue);
          } else {
            alignAll100.append("-");
            alignAll10.append("-");
	    pir.append("-");
          }
        }
        alignAll100.append(" > "+scopCode+" "+currentD+"\n");
        alignAll10.append(" > "+currentD+"\n");
	pir.append("*\n");
      }
     System.out.println(sequenceS+"\n"+alignAll100.toString()+"\n"+alignAll10.toString());

     String outfile = dStrDir+"/multi/multi_temp4.py";
     
      // make Modeller input file
      DataOutputStream out = new DataOutputStream(new FileOutputStream(outfile));
      // Escaping backslashes first means each quote gets exactly one backslash.
      String targetCodeP = targetCodeS.replace("\\", "\\\\").replace("'", "\\'"); // the target code within Python quotes
      out.writeBytes("from modeller.automodel import *\n");
      out.writeBytes("log.verbose()\n");
      out.writeBytes("env = environ()\n");
      out.writeBytes("env.io.atom_files_directory = './:./'\n");
      // The relative file name is resolved inside multi/, where the bash step moves before running
      // the script.
      out.writeBytes("a = automodel(env,alnfile  = '" + targetCodeP + "_pairwise.fasta.pir',\n");
      out.writeBytes("knowns   = ( "+multi.toString()+ " ),\n");
      out.writeBytes("sequence = '" + targetCodeP + "')\n");
      out.writeBytes("a.starting_model= 1\n");
      out.writeBytes("a.ending_model  = 1\n");
      out.writeBytes("a.make()\n");
      out.close();

      // get templates for multi-template model
      StringTokenizer st = new StringTokenizer(commaList.toString(), ",");
      while (st.hasMoreTokens()) {
         String currentTk2 = st.nextToken();
	System.out.println(currentTk2);
	// The first four characters give the entry id and the fifth the chain, so each PDB code needs
	// at least five characters.
	String code4 = currentTk2.substring(0, 4);
	String code4L = code4.toLowerCase();
	char chainId = currentTk2.charAt(4);
	char chainIdU = currentTk2.toUpperCase().charAt(4);
	System.out.println(code4L+chainIdU);
	
       // fetch PDB file via wget
       String sub_dir = code4L.substring(1,3);
       // The sub-directory is the id's second and third characters. dStrDir is joined to multi/
       // with no separator here, so it must end in a slash.
       System.out.println("wget -q ftp://ftp.wwpdb.org/pub/pdb/data/structures/divided/pdb/"+sub_dir+"/pdb"+code4L+".ent.gz -O "+dStrDir+"multi/pdb"+code4L+".ent.gz");
       p = r.exec("wget -q ftp://ftp.wwpdb.org/pub/pdb/data/structures/divided/pdb/"+sub_dir+"/pdb"+code4L+".ent.gz -O "+dStrDir+"multi/pdb"+code4L+".ent.gz");
	p.waitFor();
      p.destroy();
      // An empty download counts as not found, and the obsolete archive is tried once.
      if (new File(dStrDir+"multi/pdb"+code4L+".ent.gz").exists() == true) {
      	if (isEmpty(dStrDir+"multi/pdb"+code4L+".ent.gz")) {
		System.out.println(dStrDir+"multi/pdb"+code4L+".ent contains 0 bytes. Trying obsoleted version.");
      		p = r.exec("wget -q ftp://ftp.wwpdb.org/pub/pdb/data/structures/obsolete/pdb/"+sub_dir+"/pdb"+code4L+".ent.gz -O "+dStrDir+"multi/pdb"+code4L+".ent.gz");
	p.waitFor();
         p.destroy();
  	}
      }

       // unzip downloaded PDB file
       p = r.exec("gunzip "+dStrDir+"multi/pdb"+code4L+".ent.gz");
	p.waitFor();
      p.destroy();

      // The chain-specific copy is named pdb<id>_<CHAIN>.ent next to the unpacked entry.
      String[] copyPDB = {"cp", dStrDir+"multi/pdb"+code4L+".ent", dStrDir+"multi/pdb"+code4L+"_"+chainIdU+".ent"}; // copy
      p = r.exec(copyPDB);
	p.waitFor();
      p.destroy();
	
      }

      if (selected.size() > 1) {
	System.out.println("Running modeller to build multi-template model for "+targetCodeS);
      }
      
      if (selected.size() == 1) {
	System.out.println("No need to use multiple templates. Running modeller to build single-template model for "+targetCodeS);
      }

      // directory and target code are passed as positional parameters, not spliced into the script
      String[] modeller4 = {"/bin/bash", "-c", "cd \"$1\"multi/; $MODELLER multi_temp4.py > /dev/null 2>&1; grep ATOM \"$2\".B99990001.pdb > \"$2\"_multi_temp4.pdb;"+"rm \"$2\".B99990001.pdb", "bash", dStrDir, targetCodeS}; // modeller
      // Passing dStrDir and the target as $1 and $2 keeps them out of the script text. Only ATOM
      // lines of model 1 survive into <target>_multi_temp4.pdb.
      p = r.exec(modeller4); 
      p.waitFor();
      p.destroy();

      // Missing and empty result files both print the failure message.
      if (isEmpty(dStrDir+"/multi/"+targetCodeS+"_multi_temp4.pdb")) {
       System.out.println("Modeller failed. Please check Modeller error logs and environment variables for your installation.");
      }
      
      } // end if > 0 templates

    } catch (Exception e) { System.out.println("Error with generateMultiTemplateModelsMTM4!\n"+e); }

  }
  
  /**
   * Any open or read error leaves value at -1, so unreadable files are reported as empty.
   */
  public boolean isEmpty(String modelFile) {
    int value = - 1;
    try {
      FileInputStream in2 = new FileInputStream(new File(modelFile));
      value = in2.read();
    } catch (Exception e) { System.out.println(e); }
    if (value == - 1) { return true; }
    else { return false; }
  }
  
}
