' Hands the DNS servers of every active network adapter back to DHCP.
' Run by the service (ShutdownHook, LocalResolver) through "cmd /c" on Windows, as an administrator.
Set wmi = GetObject("winmgmts:{impersonationLevel=impersonate}!\\.\root\cimv2")
Set adapters = wmi.ExecQuery("SELECT * FROM Win32_NetworkAdapterConfiguration WHERE IPEnabled = True")
For Each adapter In adapters
    adapter.SetDNSServerSearchOrder()
Next
