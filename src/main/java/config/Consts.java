package config;

/**
 * Constants to customize configuration
 */
public final class Consts {

	/**
	 * Private constructor that throws, so the class holds only the property keys and labels and
	 * can never be instantiated, not even by reflection.
	 */
	private Consts() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Property file configuration names
	 */
	/**
	 * Path to the master file
	 */
	public static final String MASTER_FILE = "masterfile";
	/**
	 * Path to the report file
	 */
	public static final String REPORT_FILE = "reportfile";
	/**
	 * Path to the file containing the required attributes
	 */
	public static final String REQ_ATTR_FILE = "requiredattributes";
	/**
	 * The delimiter to be used when splitting entries in the file
	 */
	public static final String REQ_ATTR_DELIM = "raDelim";
	/**
	 * The maximum number of issues to report
	 */
	public static final String REPORT_LIMIT = "reportLimit";
	/**
	 * The level of detail to report
	 */
	public static final String REPORT_DETAIL_LEVEL = "reportDetailLevel";
	/**
	 * Used to signal to ignore different data types, true/false
	 */
	public static final String IGNORE_DATA_TYPES = "ignoreDataTypes";
	/**
	 * Used to signal to ignore successful comparisons
	 */
	public static final String IGNORE_SUCCESSES = "ignoreSuccesses";
	/**
	 * Used to signal to report comparisons at the Partmaster attribute level
	 */
	public static final String REPORT_ATTR_DETAILS = "reportAttrDetails";
	/**
	 * Path to the file containing the ProgramCodes to process
	 */
	public static final String PROG_LIST_FILE = "programlist";
	/**
	 * Path to the file containing the Parts to process
	 */
	public static final String PART_ID_LIST = "partidlist";
	/**
	 * Path to a single program data file to process
	 */
	public static final String PROG_DATA_FILE = "progfile";

	/**
	 * ReportFooter Label
	 */
	public static final String LBL_TOTAL_RUNTIME = "Total Runtime";
}
