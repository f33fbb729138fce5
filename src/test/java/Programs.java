import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the programs in this JVM from the project root, with their output captured, and makes
 * their input files.
 */
class Programs {
	interface Main {
		void run() throws Exception;
	}

	/**
	 * @return what the program printed to stdout and to stderr
	 */
	static String[] run(Main main) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	static String stdout(Main main) throws Exception {
		return run(main)[0];
	}

	/**
	 * @return the "user book value" lines of a program's output, each as "user\tbook" and its value
	 */
	static List<String[]> predictions(String output) {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : output.split("\n")) {
			String[] fields = line.split("\t");
			if (fields.length == 3)
				lines.add(new String[] { fields[0] + "\t" + fields[1], fields[2] });
		}
		return lines;
	}

	/**
	 * @return the "user\tbook" pairs of a TSV file with a header line
	 */
	static List<String> pairs(String tsv) throws Exception {
		List<String> pairs = new ArrayList<String>();
		List<String> lines = Files.readAllLines(new File(tsv).toPath());
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split("\t");
			pairs.add(fields[0] + "\t" + fields[1]);
		}
		return pairs;
	}

	static File write(String content) throws Exception {
		File file = File.createTempFile("recsys", ".tsv");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static File nominalRatings;

	/**
	 * @return the example ratings as the README makes them: ConvertLabelledData, then the user
	 *         targets made nominal
	 */
	static synchronized File nominalRatings() throws Exception {
		if (nominalRatings == null) {
			String arff = stdout(() -> ConvertLabelledData.main(new String[] { "data/ratings.tsv.gz" }));
			nominalRatings = write(arff.replaceAll("(@attribute U\\S*) numeric", "$1 {0,1,2,3,4,5,6}"));
		}
		return nominalRatings;
	}
}
