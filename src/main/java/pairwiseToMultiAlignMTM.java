/*
 * Merges pairwise target-template alignments into one multiple alignment and writes it as a PIR
 * file. The input holds pairs of lines: a >sequence header with the target name after ":" and its
 * aligned row, then a template header and its row. Every row must fit on one line. The first pair
 * seeds an insertion-ordered map. Each later pair is merged by re-gapping the current rows and the
 * new pair so their target residues share columns. Columns that are gaps in every row are dropped,
 * the target is written as the sequence entry, and each template is written as a structureX entry.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

// convert pairwise alignments to a multiple alignment in PIR format

public class pairwiseToMultiAlignMTM {

  /**
   * Writes to filePath + ".pir". Any read or format error prints one message and stops.
   */
  public pairwiseToMultiAlignMTM(String filePath) {
    try {
      BufferedReader in = new BufferedReader(new FileReader(filePath));
      String line = in.readLine();
      String firstSeq = "";
      LinkedHashMap<String,String> pair = new LinkedHashMap<String,String>(); // holds all alignments
      String seq1P = "";
      String seq1N = "";
      String seq2NP = "";
      int totResidues = 0;
      do {
        // The line after a >sequence header is taken as the target's aligned row for this pair.
        if (line.startsWith(">sequence")) {
          seq1N = line.substring(line.indexOf(":")+1);
          seq1P = in.readLine();
        }
        // Template header: its name is everything after ">", and its row is the next line.
        if (!line.startsWith(">sequence")) {
          seq2NP = line.substring(line.indexOf(">") + 1);
          String seq2P = in.readLine();
          // firstSeq only marks whether the map has been seeded; its content is not read again.
          if (firstSeq.equals("")) { // only do once
            firstSeq = seq1P + "\n" + seq2P;
            pair.put(seq1N, seq1P);
            pair.put(seq2NP, seq2P);
          } else if (!firstSeq.equals("")) { // add to 1st alignment
            // The first map key stays the first pair's target. The target name just read is
            // replaced by it, and newPair puts it first again.
            Iterator i1 = pair.keySet().iterator();
            seq1N = (String) i1.next();
            String seq1boss = pair.get(seq1N);
            int seqCount = 0;
            int fCount = 0;
            boolean stop = false;
            int residueCount0 = 0;
            // add gaps to match boss
            StringBuffer newAlign2 = new StringBuffer();
	    StringBuffer newAlign2Seq = new StringBuffer();
            // totResidues is set only while merging a second or later pair. It counts target
            // residues, for example 2 for A-B.
            totResidues = seq1boss.replaceAll("-", "").length();
            // For each current target column: a gap adds a gap to the new target and template
            // rows, and a residue copies the new pair's columns up to and including that residue.
            // At the last residue nothing stops the copy, so trailing columns come along. Example:
            // current A-B and new pair AB-/ABY give target A-B- and template A-BY.
            for (int i = 0; i < seq1boss.length(); i++) {
              if (seq1boss.charAt(i) == '-') {
                newAlign2.append("-");
		newAlign2Seq.append("-");
              }
              if (seq1boss.charAt(i) != '-') {
                residueCount0++;
                int g;
                for (g = fCount; g < seq1P.length() && stop == false; g++) {
                  if (seq1P.charAt(g) != '-') {
                    seqCount++;
                  }
                  newAlign2.append(seq1P.charAt(g));
		  newAlign2Seq.append(seq2P.charAt(g));
                  // Stopping after the matching residue leaves any gap columns that follow for the
                  // next residue, where they become new columns.
                  if (seqCount == residueCount0 && residueCount0 < totResidues) {
                    stop = true;
                  }
                }
                fCount = g;
                stop = false;
              }
            }
            LinkedHashMap<String,String> newPair = new LinkedHashMap<String,String>();
            newPair.put(seq1N, newAlign2.toString());
            // use this sequence as a boss for all the rest
            String boss =  seq1P;
            
            while (i1.hasNext()) {
              String nextKey = (String) i1.next();
              String nextAlign = pair.get(nextKey);
              seqCount = 0;
              fCount = 0;
              stop = false;
              residueCount0 = 0;
              // add gaps to match boss
              StringBuffer newAlign = new StringBuffer();
              // Older rows are re-gapped against the new pair's target. Gaps there become new gap
              // columns, and each residue carries the row's own columns up to it. Example: older
              // row AXB aligned to A-B becomes AXB-.
              for (int i = 0; i < boss.length(); i++) {
                if (boss.charAt(i) == '-') {
                  newAlign.append("-");
                }
                if (boss.charAt(i) != '-') {
                  residueCount0++;
                  int g;
                  for (g = fCount; g < seq1boss.length() && stop == false; g++) {
                    if (seq1boss.charAt(g) != '-') {
                      seqCount++;
                    }
                    newAlign.append(nextAlign.charAt(g));
                    if (seqCount == residueCount0 && residueCount0 < totResidues) {
                      stop = true;
                    }
                  }
                  fCount = g;
                  stop = false;
                }
              }
              newPair.put(nextKey, newAlign.toString());
            }
            // The new template goes last, so map order is target, older templates, newest
            // template.
            newPair.put(seq2NP, newAlign2Seq.toString());
            pair = newPair;
          }
        }
        line = in.readLine();
      } while (line != null);

      in.close();

      // Takes the last row's length as the width of every row.
      Iterator i2 = pair.keySet().iterator();
      String gEq = pair.get(i2.next());
      while (i2.hasNext()) {
        gEq = pair.get(i2.next());
      }
      // columns where at least one sequence has a residue
      HashSet<Integer> residueColumns = new HashSet<Integer>();
      // Collects every column with a residue in any row; columns that are gaps in every row are
      // skipped on output.
      for (int j = 0; j < gEq.length(); j++) {
        Iterator i3 = pair.keySet().iterator();
        while (i3.hasNext()) {
          String nKey = (String) i3.next();
          String currAlign = pair.get(nKey);
          char c1 = currAlign.charAt(j);
          if (c1 != '-') {
            residueColumns.add(new Integer(j));
          }
        }
      }

      // write PIR file
      DataOutputStream out2 = new DataOutputStream(new FileOutputStream(filePath+".pir"));
      boolean first = false;
      Iterator i6 = pair.keySet().iterator();
      while (i6.hasNext()) {
        String key4 = (String) i6.next();
        String align2 = pair.get(key4);
        StringBuffer newAlign2 = new StringBuffer();
        for (int i = 0; i < align2.length(); i++) {
          if (residueColumns.contains(new Integer(i))) {
            newAlign2.append(align2.charAt(i));
          }
        }
        // Only the first map entry, the target, is written as sequence with residue range
        // 1..totResidues.
        if (first == false) {
          out2.writeBytes(">P1;" + key4 + "\n");
          out2.writeBytes("sequence:" + key4 + ":   1: :" + totResidues + ": :: : 0.00: 0.00" + "\n");
          out2.writeBytes(newAlign2.toString() + "*\n");
        } else if (first == true) {
          // Template keys start with a four-character id and a chain letter. Example: key
          // 1xyzB_foo gives code foo and structure 1xyz_B with chain B.
          String pdbId0 = key4.substring(0, 4).toLowerCase();
          char chain0 = key4.toUpperCase().charAt(4);
          out2.writeBytes(">P1;" + key4.substring(key4.indexOf("_") + 1) + "\n");
          out2.writeBytes("structureX:" + pdbId0 + "_" + chain0 + ": :" + chain0 + ": :" + chain0 + ":::0.00:0.00" + "\n");
          out2.writeBytes(newAlign2.toString() + "*\n");
        }
        first = true;
      }
      out2.close();

    } catch (Exception e) { System.out.println("Error with pairwiseToMultiAlign!\n" + e); }

  }

  /**
   * Expects the alignment file path as the first argument.
   */
  public static void main(String[] args) {
    new pairwiseToMultiAlignMTM(args[0]);
  }

}
