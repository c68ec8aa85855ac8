/**
 * Stand-in viewer main class for module types 2, 4, 6 and 7: the same plain stand-in as CC2K4140R1Client.
 */
public class CC2KIP8000Client extends CC2K4140R1Client
{
	public static void main(String[] args)
	{
		CC2K4140R1Client.main(args);
	}
}
