import valtator.data.DataSet;
import valtator.data.uds.CSVSetHandler;
import valtator.data.uds.XMLSetHandler;

/**
 * Reads the CSV file and the XML file named on the command line through the data sets, with no
 * report server, and prints their rows.
 */
public class DataSetExample {

	public static void main(String[] args) throws Exception {
		// args[0] is read as the CSV path and args[1] as the XML path; with fewer arguments the
		// first missing one throws ArrayIndexOutOfBoundsException.
		CSVSetHandler csv = new CSVSetHandler(1, args[0], null, null);
		// three fields, rows from line 2: line 1 is the header
		csv.init("<name><age><city>", "COMMA", "UTF-8", 2);
		csv.makeDataSet();
		print("csv", csv, 3);

		XMLSetHandler xml = new XMLSetHandler(1, args[1], null, null, "UTF-8");
		// each <person> under <people>: its id attribute and two child elements
		xml.init("people", "person", "<@id><name><city>");
		xml.makeDataSet();
		print("xml", xml, 3);
	}

	private static void print(String label, DataSet set, int cols) throws Exception {
		while (set.next()) {
			StringBuilder row = new StringBuilder(label).append(':');
			// Columns are numbered from 1, so cols 3 reads columns 1, 2 and 3.
			for (int i = 1; i <= cols; i++) {
				row.append(' ').append(set.getString(i));
			}
			System.out.println(row);
		}
		// Reached only after next returns false. An exception thrown while reading leaves the set
		// open.
		set.close();
	}
}
