/*
 * Checks every part of one or more program parts files against a master parts file and writes the
 * findings into a JSON report. validateProgramData drives each run: for each program file it calls
 * validateProg to reset counters and record the settings, then loadProgramData to index the
 * program's part ids, then looks up each part in both files. It compares the parts with
 * compareNodes or compareNodesAttributes, depending on the report detail level. The report, run
 * time, error counts and part index are instance state shared by these methods, so one instance
 * runs one program at a time.
 */
package userstories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import config.Consts;

import io.JsonLocationMapper;
import io.JsonReport;
import io.JsonStreamReport;
import io.RequiredAttributes;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CompareNodes;
import util.Utilities;

public class ValidateAttributes {
    private static final Logger logger = LogManager.getLogger(ValidateAttributes.class.getName());

    private final String userstory;
    private JsonStreamReport report;
    private JsonLocationMapper jsonLocation = new JsonLocationMapper();
    private String programFileName = null;
    private String masterPartsFileName = null;
    private String progCode  = null;
    /**
     * Number of parts whose comparison failed in the current program; validateProg sets it back to
     * zero.
     */
    private int errorPartCount;
    /**
     * Milliseconds added up by validateProg, loadProgramData and the part loop for one program;
     * validateProg resets it, so it must run first.
     */
    private long runtime = 0;
    /**
     * Replaced for each program in validateProgramData, so its mismatch counters cover one
     * program; compareNodesAttributes needs it set before it runs.
     */
    private CompareNodes compareNodes;
    private NumberFormat nf = NumberFormat.getInstance();
    /**
     * Part id to file location in the program file, filled by loadProgramData and read back
     * through jsonLocation.getRandomJsonNode.
     */
    private Map<String, Long> programPartsList;

    public ValidateAttributes(String progfile, String masterFile, String feature, String userstory){
        this.userstory = userstory;

        programFileName=progfile;
        masterPartsFileName=masterFile;
        report = new JsonStreamReport(feature, userstory);
        report.addRootNodeInfo("Analysis Tool Version", F161305.getVersion());
        report.addRootNodeInfo("Feature", feature);
        report.addRootNodeInfo("UserStory", userstory);


        // Average times are shown with at most three decimals, e.g. 2500 ms over 3 parts prints
        // 833.333.
        nf.setMaximumFractionDigits(3);
    }

    /**
     * Detail level 0: the whole program node must equal the master node, and a mismatch puts both
     * nodes into the report.
     */
    private boolean compareNodes( String nodeName, JsonNode program, JsonNode master ){

        // JsonNode.equals compares the whole tree, so one differing attribute fails the part.
        boolean state = program.equals(master);
        if(state){
            if( !JsonReport.getIgnoreSuccesses())
                report.addSuccess(nodeName);
        } else {
            errorPartCount++;
            report.addError(program, master);
        }

        return state;
    }

    /**
     * Detail level 1: reports each attribute that differs, using CompareNodes, which also keeps
     * the mismatch counts read at the end of validateProgramData.
     */
    private boolean compareNodesAttributes( String nodeName, JsonNode program, JsonNode master )
            throws IOException {

        ObjectNode diffNode = compareNodes.compare(program, master, JsonReport.getIgnoreDataTypes());
        String diff = diffNode.toString();
        // A serialized length of 2 means the diff is "{}", i.e. CompareNodes added no mismatch
        // heading for this part.
        boolean state = diff.length() == 2;

        if(state) {
            if( !JsonReport.getIgnoreSuccesses())
                report.addSuccess(nodeName);
        } else {
            errorPartCount++;
            report.addError(nodeName, diffNode);
        }

        return state;
    }


    /**
     * A null name builds a default from the program code and the first word of the user story,
     * e.g. "ABC" and "F123 Check parts" give ABC_F123_results.json.
     */
    public void createReport(String reportfile){

        if(reportfile==null){
            String usNum = userstory.split(" ")[0];
            reportfile = progCode + "_" + usNum + "_results.json";
        }

        report.createReport(reportfile);
    }

    public String getProgCode(){ return progCode; }

    public ObjectNode getProgramReportNode(){ return report.getProgramNode(); }

    /**
     * Indexes the program file and takes its program code from the same mapper; without a file
     * name it only records EMPTY and returns, keeping the previous index.
     */
    public void loadProgramData(){

        if(programFileName == null){
            report.addInfo("Program Parts File", "EMPTY");
            return;
        }

        long start = System.currentTimeMillis();
        try {
            programPartsList = jsonLocation.getPartIdLocations(programFileName, null);
            progCode = jsonLocation.getProgramCode();
        } catch (IOException e) {
            logger.error(e);
            // A program file that cannot be read stops the whole process with exit code 9.
            terminateProcess(9);
        }

        report.setProgramName(progCode);
        long end = System.currentTimeMillis();
        long time = (end-start);
        runtime += time;
        report.addInfo("Load Program Data Runtime(ms)", time);
        logger.info("Load Program Data: "+programFileName+" - "+programPartsList.size()+" - (ms): "+time);
    }

    private void terminateProcess(int exitCode){
        logger.error("Process Terminated");
        System.exit(exitCode);
    }

    /**
     * Starts a program run: clears the run time, error count and program code, then records the
     * run settings as report info; it compares nothing itself.
     */
    public void validateProg(String progfile){

        runtime = 0;
        long start = System.currentTimeMillis();
        if(progfile!=null){
            programFileName = progfile;
        }
        errorPartCount = 0;
        // Cleared so the code comes only from the next loadProgramData.
        progCode = null;
        report.addInfo("Date", new Date().toString());
        if(JsonReport.getReportLimit() > 0) {
            report.addInfo("Report Limit",
                    "The process has been limited to a max of " +
                            JsonReport.getReportLimit() + " issue");
        }
        report.addInfo("Report Detail Level", JsonReport.getReportDetailLevel());
        report.addInfo("Ignore Successes", JsonReport.getIgnoreSuccesses());
        report.addInfo("Ignore Datatype Errors", JsonReport.getIgnoreDataTypes());
        if(JsonReport.isAttributeDetailLevel()){
            report.addInfo("Attribute Detail Level", "Show attributes with issues");
        } else {
            report.addInfo("Attribute Detail Level", "Show attrubute issue counts ONLY");
        }
        report.addInfo("Master Parts File", masterPartsFileName);
        report.addInfo("Program File", programFileName);

        runtime += System.currentTimeMillis() - start;
    }

    /**
     * With rptName set, each program's results are streamed into one report file that is opened
     * before the loop and closed after it; otherwise they are added to the in-memory report. A
     * null prgList runs only programFileName, and a non-empty prgParts limits the check to those
     * ids.
     */
    public void validateProgramData( String rptName, List<String> prgParts, List<String> prgList )
            throws IOException {

        if(rptName!=null)
            report.openReportStream( rptName );

        if(prgList==null){
            prgList = new ArrayList<>();
            prgList.add(programFileName);
        }

        int prgCnt = prgList.size();

        for(String prog:prgList) {

            // A new comparer per program makes its mismatch totals start at zero for each program.
            this.compareNodes = new CompareNodes();

            // initReport runs before validateProg adds any info for this program.
            report.initReport();

            validateProg(prog);
            loadProgramData();

            long start = System.currentTimeMillis();
            int programPartCount = 0;
            long processCounter = 0;
            double searchTime = 0;
            double compareTime = 0;
            int programPartsMissing = 0;
            int programMissingParts = 0;
            Map<String, Long> masterPartsList = new LinkedHashMap<>(0);

            try {

                List<String> list;
                // Copies the requested ids so the caller's list is not used by the loop.
                if (prgParts != null && !prgParts.isEmpty()) {
                    list = new ArrayList<>();
                    list.addAll(prgParts);
                } else {
                    list = new ArrayList<>(programPartsList.keySet());
                }

                programPartCount = list.size();

                long s = System.currentTimeMillis();
                logger.info("Load Master Parts Data: " + masterPartsFileName);

                // The master index is reloaded for each program because the one-part case below
                // cuts it down.
                masterPartsList = jsonLocation.getPartIdLocations(masterPartsFileName, null);
                // With one part id, the master map keeps only that id; if the master lacks it, the
                // id maps to null and is later reported as not found in the master file.
                if (programPartCount == 1) {
                    String id = list.get(0);
                    Long loc = masterPartsList.get(id);
                    masterPartsList.clear();
                    masterPartsList.put(id, loc);
                }

                long e = System.currentTimeMillis();
                logger.info(" - " + masterPartsList.size() + " - m/s: " + (e - s));

                // Logs the number of programs left and counts down, e.g. 3, 2, 1 for three
                // programs.
                logger.info(prgCnt-- + " - Validating the program Attributes");
                for (String nodeName : list) {

                    // Ids may carry surrounding spaces, and the index keys are matched exactly.
                    nodeName = nodeName.trim();

                    if (JsonReport.getReportLimit() > 0) {
                        // The counter is checked before it is raised, so a limit of 5 processes
                        // exactly 5 parts.
                        if (processCounter == JsonReport.getReportLimit()) break;
                    }
                    processCounter++;

                    // Progress is logged every 1000 parts, with the average search time so far.
                    if (processCounter % 1000 == 0) {
                        logger.info("\t" + processCounter + ": partId=" + nodeName
                                + " - " + (programPartCount - processCounter) + " remain"
                                + " - avg time(ms): "
                                + nf.format(searchTime / processCounter)
                        );
                    }

                    long startSearch = System.currentTimeMillis();

                    // is the part number in the program parts list???
                    if (!programPartsList.containsKey(nodeName)) {
                        report.addError(nodeName, "The part id was not found in the Program data file");
                        programMissingParts++;
                        continue;
                    }

                    // can we find program's node???
                    Long location = programPartsList.get(nodeName);
                    // A location with an empty or absent node is reported the same way as an id
                    // missing from the index.
                    JsonNode prgNode = jsonLocation.getRandomJsonNode(programFileName, location);
                    if (location != null) {
                        if (prgNode == null || prgNode.size() == 0) {
                            report.addError(nodeName, "The part id was not found in the Program data file");
                            programMissingParts++;
                            continue;
                        }
                    }

                    // can we find master node???
                    location = masterPartsList.get(nodeName);
                    if (location != null) {
                        JsonNode mstrNode = jsonLocation.getRandomJsonNode(masterPartsFileName, location);
                        long endSearch = System.currentTimeMillis();
                        // Search time covers both lookups and is added only for parts found in
                        // both files.
                        searchTime += endSearch - startSearch;

                        // Process the nodes
                        if (JsonReport.getReportDetailLevel() == 0) {
                            compareNodes(nodeName, prgNode, mstrNode);
                        } else if (JsonReport.getReportDetailLevel() == 1) {
                            try {
                                compareNodesAttributes(nodeName, prgNode, mstrNode);
                            } catch (Exception e1) {
                                logger.error("nodeName: " + nodeName);
                                logger.error("prgNode: " + prgNode);
                                logger.error("mstrNode: " + mstrNode);
                                logger.error(e1);
                                // Any comparison failure logs both nodes and stops the process
                                // with exit code 5.
                                System.exit(5);
                            }
                        }

                        compareTime += System.currentTimeMillis() - endSearch;

                    } else {
                        report.addError(nodeName, "The part id was not found in the Master Parts file");
                        programPartsMissing++;
                    }
                }
            } catch (Exception e) {
                // Any other failure in the part loop stops the process with exit code 9.
                logger.error(e);
                terminateProcess(9);
            }


            // A run of one part id has the master map cut to that id above.
            if (programPartCount != 1)
                report.addInfo("MasterList Part Count", masterPartsList.size());
            else {
                // The master count is replaced by a note because the map was cut to one entry.
                report.addInfo("MasterList Part Count", "Part validation has been limited to ONE part only");
            }
            report.addInfo("Program Part Count", programPartCount);

            if (!RequiredAttributes.isEmpty())
                report.addInfo("Required Attributes", RequiredAttributes.size());

            report.addInfo("PartId's with Attribute Errors", errorPartCount);
            if (programMissingParts > 0)
                report.addInfo("Part Id's not found in Program file", programMissingParts);
            report.addInfo("Part Id's not found in master parts file", programPartsMissing);

            // These totals come from the comparer for this program; at detail level 0 it is never
            // called, so they stay zero.
            try {
                report.addInfo("Part Attributes Mismatches: Entries only in the Program Node",
                        compareNodes.getErrorIndex(0));
            } catch (Exception e) {
                report.addInfo("Part Attributes Mismatches: Entries only in the Program Node", e.toString());
            }

            try {
                report.addInfo("Part Attributes Mismatches: Entries only in the Master Part File",
                        compareNodes.getErrorIndex(1));
            } catch (Exception e) {
                report.addInfo("Part Attributes Mismatches: Entries only in the Master Part File", e.toString());
            }

            // The label says whether differences in data type alone were left out of the count.
            if (JsonReport.getIgnoreDataTypes()) {
                try {
                    report.addInfo("Part Attributes Mismatches: Entries differing by Value Only",
                            compareNodes.getErrorIndex(2));
                } catch (Exception e) {
                    report.addInfo("Part Attributes Mismatches: Entries differing by Value Only", e.toString());
                }
            } else {
                try {
                    report.addInfo("Part Attributes Mismatches: Entries differing by value and/or DataType",
                            compareNodes.getErrorIndex(2));
                } catch (Exception e) {
                    report.addInfo("Part Attributes Mismatches: Entries differing by value and/or DataType", e.toString());
                }
            }

            // Skipped when no part was processed, so there is no division by zero; the averages
            // divide by all processed parts, including missing ids whose times were not added.
            if (processCounter > 0) {
                report.addInfo("Average Part Search Time(ms)", nf.format(searchTime / processCounter));
                report.addInfo("Average Node Compare Time(ms)", nf.format(compareTime / processCounter));
            }

            runtime += System.currentTimeMillis() - start;
            report.addInfo(Consts.LBL_TOTAL_RUNTIME, Utilities.formatRuntime(runtime));

            // Without a stream, the run time also goes to the root and the program node joins the
            // in-memory results; with a stream, the node is written under the program code.
            if (rptName == null) {
                report.addRootNodeInfo(Consts.LBL_TOTAL_RUNTIME, Utilities.formatRuntime(runtime));
                report.addProgramResults();
            } else {
                try {
                    report.streamObjToReport(progCode, report.getProgramNode());
                } catch (IOException e) {
                    logger.error(e);
                    // A failed write leaves a note with the run time in the stream instead of the
                    // results.
                    report.addObjectInfoToStream("Failed To add " + progCode + " results",
                            Utilities.formatRuntime(runtime));
                }
            }
        }
        // Closed once after all programs, matching the single open before the loop.
        if(rptName!=null)
            report.closeReportStream();
    }


}
