/*
 * Orders CAR items by their letters string, putting "@" before every other value and "#" after
 * every other value, with plain string order for the rest.
 */
package tools;

import entity.CAR;

import java.util.Comparator;

public class PinyinComparator implements Comparator<CAR> {

	@Override
	public int compare(CAR o1, CAR o2) {
		if (o1.getLetters().equals(o2.getLetters())) {
			return 0;
		} else if (o1.getLetters().equals("@")
				|| o2.getLetters().equals("#")) {
			return -1;
		} else if (o1.getLetters().equals("#")
				|| o2.getLetters().equals("@")) {
			return 1;
		} else {
			return o1.getLetters().compareTo(o2.getLetters());
		}
	}
}
