/**
 * Stand-in viewer main class for module types 100 and 101: the same plain stand-in as CC2K4140R1Client.
 */
public class CC2KSNClient extends CC2K4140R1Client
{
	public static void main(String[] args)
	{
		CC2K4140R1Client.main(args);
	}
}
