<?xml version="1.0" encoding="ISO-8859-1"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<helpset version="2.0">
	<title>LAF Manager Help</title>
	<maps>
		<homeID>readme</homeID>
		<mapref location="LAFManager.jhm"/>
	</maps>
	<presentation default="true">
		<name>main window</name>
		<size width="500" height="400"/>
		<location x="100" y="100"/>
		<title>LAF Manager Help</title>
	</presentation>
</helpset>
