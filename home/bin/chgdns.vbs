' Points the DNS servers of every active network adapter at the local service (127.0.0.1).
' Run by the service (HandyMan) through "cmd /c" on Windows, as an administrator.
Set wmi = GetObject("winmgmts:{impersonationLevel=impersonate}!\\.\root\cimv2")
Set adapters = wmi.ExecQuery("SELECT * FROM Win32_NetworkAdapterConfiguration WHERE IPEnabled = True")
For Each adapter In adapters
    adapter.SetDNSServerSearchOrder(Array("127.0.0.1"))
Next
