package com.symbol.sip.generic;

public final class Helper
{
	/**
	 * 
	 * @param ipAddress IP address whose validity is to be determined
	 * @return {@code true} if the string is a valid IP; {@code false}
	 *         otherwise.
	 */
	public static final boolean validateIpAddress(String ipAddress)
	{
		boolean valid = false;
		String[] tokens = ipAddress.split("\\.");
		
		if (tokens.length == 4)
		{
			try
			{				
				for (String token : tokens)
				{
					int i = Integer.parseInt(token);
					
					if (i < 0 || i > 255)
						return valid;
				}
				
				valid = true;
			}
			catch (NumberFormatException e)
			{}
		}
		
		return valid;
	}
}
