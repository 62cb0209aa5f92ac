/**
 * Holds a 10-character code, replacing any code that fails isValid with "0---------", and offers
 * static helpers that turn code characters into numbers and resolve a day of the month. isValid
 * checks the first two characters as a signed and an unsigned value, then two 4-character groups
 * each led by a month letter and a rule letter. resolveDay uses dayOfWeek to find the day a rule
 * letter, order character and number character select.
 */
public final class DateCodeParser
{
	public DateCodeParser(final String code)
	{
		if (isValid(code))
			this.code = code;
		else
			this.code = "0---------";
	}
	
	public DateCodeParser()
	{
		this.code = "0---------";
	}
	
	/**
	 * A leading '0' accepts the code after only the length check, which is why the default code
	 * passes. The groups start at index 2 and 6; each month letter must lie in 'A'..'M' and each
	 * rule letter must be D, X or A.
	 */
	private static boolean isValid(String code)
	{
		boolean res = true;
		
		if (code.length() != 10)
			return false;
		if (code.charAt(0) == '0')
			return true;
		int offset = signedValue(code.charAt(0));
		if (offset < -3 || offset > 3)
			return false;
		int hour = unsignedValue(code.charAt(1)) - 1;
		if (hour < 0 || hour > 24)
			return false;
		int p = 2;
		
		String rules = new String("DXA");
		
		for (int i = 0; i < 2; ++i)
		{
			int month = code.charAt(p) - 'A';
			if (month < 0 || month > 12)
				res = false;
			++p;
			int n = rules.indexOf(code.charAt(p));
			if (n < 0)
				res = false;
			++p;
			++p;
			++p;
		}
		
		return res;
	}

	/**
	 * Returns 1..7, or 0 for a day above 30 in a 30-day month or a February day above 28 in a
	 * non-leap year. Example: 2001-01-01 gives 730490 days, minus 4 century days, plus 1, so
	 * 730487 % 7 = 2.
	 */
	private static int dayOfWeek(int year, int month, int day)
	{
		// Abort if date funny
		if (day > 30)
			if (month == 4 || month == 6 || month == 9 || month == 11)
				return 0;
		
		if (month == 2 && day > 28)
		{
			if (year % 4 != 0)
				return 0;
			if (year % 100 == 0 && year % 400 != 0)
				return 0;
		}
		
		int days = (year - 1) * 365 + (year - 1) / 4 + (month - 1) * 30 + day - 11;

		int centuryDivisors = (year - 1) / 100 - 16;
		if (centuryDivisors > 0)
			days -= centuryDivisors;

		int quadrileniumDivisors = (year - 1) / 400 - 16 + 12;
		if (quadrileniumDivisors > 0)
			days += quadrileniumDivisors;
		
		int qm = 0;
		
		// The base counts each month as 30 days, so each earlier 31-day month adds one and
		// February takes back two, or one in a leap year.
		for (int m = 1; m <= month - 1; ++m)
		{
			++qm;

			if (qm == 1)
				++days;
			else if (qm == 3)
				++days;
			else if (qm == 5)
				++days;
			else if (qm == 7)
				++days;
			else if (qm == 8)
				++days;
			else if (qm == 10)
				++days;
			else if (qm == 12)
				++days;
			else if (qm == 2)
			{
				if (year % 4 == 0)
				{
					if (year > 1752)
					{
						if (year % 100 == 0)
						{
							days -= 2;
							if (year % 400 == 0)
								++days;
						}
						else
							--days;
					}
					else
						--days;
				}
				else
					days -= 2;
			}
		}
		
		if (days % 7 == 0)
			return 7;
		else
			return (days % 7);
	}

	public static int signedValue(char letter)
	{
		if (letter >= 'a' && letter <= 'z')
			return -1 * (letter - 'a' + 1);
		else if (letter >= '0' && letter <= '9')
			return (letter - '0');
		else
			return 0;
	}
	
	public static int unsignedValue(char letter)
	{
		if (letter >= 'a' && letter <= 'z')
			return (letter - 'a' + 1);
		else if (letter >= '0' && letter <= '4')
			return (letter - '0' + 27);
		else
			return 0;
	}
	
	/**
	 * Rule 'D' counts matching weekdays from day 1 for a positive order, or back from day 31 for a
	 * negative one, and returns the day where the count runs out. 'A' returns the first match
	 * within 8 days from unsignedValue(order). 'X' reads order and number as two digits. Any other
	 * letter gives 0.
	 */
	static int resolveDay(int year, int month, char letter, char order, char number)
	{
		int sought = 0;
		
		if (letter == 'D')
		{
			int s = signedValue(order);
			int num = (number - '1' + 1);
			if (s > 0)
			{
				for (int d = 1; d <= 31 && s > 0; ++d)
				{
					sought = d;
					if (dayOfWeek(year, month, d) == num)
						--s;
				}
			}
			else if (s < 0)
			{
				s = -s;
				for (int d = 31; d > 0 && s > 0; --d)
				{
					sought = d;
					if (dayOfWeek(year, month, d) == num)
						--s;
				}
			}
		}
		else if (letter == 'A')
		{
			int first = unsignedValue(order);
			int num = (number - '1' + 1);
			for (int d = 0; d < 8 && first + d <= 31 && dayOfWeek(year, month, sought = first + d) != num; ++d)
			{
			}
		}
		else if (letter == 'X')
			sought = (order - '0') * 10 + (number - '0');
		
		return sought;
	}

	String code;
}
