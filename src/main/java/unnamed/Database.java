package unnamed;

final class Database
{

	//---------------------------------------------------------------------------	
	private ResourceReader database;

 	          	        
	private Database( DataTables loaded_record, byte flag )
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


	Database(DataTables paramTable)
	{
		this(paramTable,(byte)0);
	}
}
