/*
 * Loads the packed database resource at construction; readRecord then reopens it at one entry and
 * fills a new TextBox from that stream, printing any failure and still returning the TextBox.
 */
package unnamed;

final class Database
{

	//---------------------------------------------------------------------------	
	private ResourceReader database;

 	          	        
	private Database( DataTables tables, byte flag )
	{
		if ( database == null ) 
		{
			try 
			{
				database = new ResourceReader("database");	
				database.closeStream();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		
	} 

	TextBox readRecord( int index )
	{
		TextBox newRecord = new TextBox();
		
		try 
		{
			newRecord.loadText( database.openEntry(index) );
			database.closeStream();
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return newRecord;
	}


	Database(DataTables tables)
	{
		this(tables,(byte)0);
	}
}
