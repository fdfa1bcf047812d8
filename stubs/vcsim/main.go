// Stands in for a VMware vCenter server (the vSphere SOAP API at https://<host>/sdk) that the client's
// VM_WARE probe reads with yavijava. It is govmomi's vCenter simulator (Debian: golang-github-vmware-govmomi-dev)
// with a vCenter inventory: datacenters, clusters of hosts, standalone hosts, datastores and VMs, counted by
// the flags. Only the given user and password log in. Built and started by .ci/services/vcsim.sh.
// With -disconnected N the first N hosts of each cluster are shown as vCenter shows a disconnected host: its
// connection state disconnected, its config and hardware unset.
//
// A real vCenter writes a reference's type attribute before its xsi:type (<val type="Folder"
// xsi:type="ManagedObjectReference">), and yavijava takes the first attribute named "type": the answers are
// written in that order.
//
// A real vCenter answers each client in the API version the client asks for (SOAPAction "urn:vim25/6.0" from
// yavijava), leaving out properties added in later versions; the simulator always answers in its newest version.
// So the answers to a client of version 6.0 or older leave out the later properties listed in newerThan60.
package main

import (
	"bytes"
	"crypto/tls"
	"flag"
	"fmt"
	"log"
	"net/http"
	"net/url"
	"os"
	"os/signal"
	"regexp"
	"strconv"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

// properties the simulator sends that vSphere API 6.0 does not have: element names, or "parent/name"
var newerThan60 = map[string]bool{
	"guestCustomizationManager": true, "vStorageObjectManager": true, "hostSpecManager": true,
	"cryptoManager": true, "healthUpdateManager": true, "failoverClusterConfigurator": true,
	"failoverClusterManager": true, "tenantManager": true, "siteInfoManager": true, "storageQueryManager": true,
	"deploymentInfo": true, "graphicsConfig": true, "scsiDiskType": true, "ioFilterInfo/type": true,
}

// a start tag whose xsi:type (with its namespace declaration) comes before its type attribute
var typeFirst = regexp.MustCompile(`(<[A-Za-z:]+)( xmlns:[A-Za-z-]+="http://www.w3.org/2001/XMLSchema-instance")?( [A-Za-z-]+:type="[^"]*")( type="[^"]*")`)

func main() {
	listen := flag.String("l", "127.0.0.1:8989", "address to listen on")
	username := flag.String("username", "vcuser", "login user name")
	password := flag.String("password", "Vcsim#2026", "login password")
	model := simulator.VPX()
	flag.IntVar(&model.Datacenter, "dc", model.Datacenter, "datacenters")
	flag.IntVar(&model.Cluster, "cluster", model.Cluster, "clusters per datacenter")
	flag.IntVar(&model.ClusterHost, "host", model.ClusterHost, "hosts per cluster")
	flag.IntVar(&model.Host, "standalone-host", model.Host, "standalone hosts per datacenter")
	flag.IntVar(&model.Datastore, "ds", model.Datastore, "datastores")
	flag.IntVar(&model.Machine, "vm", model.Machine, "VMs per resource pool")
	flag.IntVar(&model.Folder, "folder", model.Folder, "datacenters placed within a folder")
	flag.BoolVar(&simulator.Trace, "trace", false, "write each SOAP request and answer to stderr")
	disconnected := flag.Int("disconnected", 0, "hosts of each cluster shown disconnected (no config, no hardware)")
	flag.Parse()

	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	for _, cluster := range simulator.Map.All("ClusterComputeResource") {
		hosts := cluster.(*simulator.ClusterComputeResource).Host
		for i := 0; i < *disconnected && i < len(hosts); i++ {
			host := simulator.Map.Get(hosts[i]).(*simulator.HostSystem)
			host.Runtime.ConnectionState = types.HostSystemConnectionStateDisconnected
			host.Config = nil
			host.Hardware = nil
		}
	}
	defer model.Remove()
	model.Service.TLS = new(tls.Config)
	model.Service.Listen = &url.URL{Host: *listen, User: url.UserPassword(*username, *password)}
	server := model.Service.NewServer()
	defer server.Close()
	server.Config.Handler = versionFilter(server.Config.Handler)
	fmt.Printf("vCenter simulator on https://%s/sdk\n", server.URL.Host)

	signals := make(chan os.Signal, 1)
	signal.Notify(signals, syscall.SIGINT, syscall.SIGTERM)
	<-signals
}

type recorder struct {
	header http.Header
	status int
	body   bytes.Buffer
}

func (r *recorder) Header() http.Header         { return r.header }
func (r *recorder) Write(b []byte) (int, error) { return r.body.Write(b) }
func (r *recorder) WriteHeader(status int)      { r.status = status }

// versionFilter leaves the properties of newerThan60 out of the SOAP answers to clients of API 6.0 or older.
func versionFilter(next http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if !strings.HasPrefix(r.URL.Path, "/sdk") || !clientUpTo60(r.Header.Get("SOAPAction")) {
			next.ServeHTTP(w, r)
			return
		}
		rec := &recorder{header: w.Header(), status: http.StatusOK}
		next.ServeHTTP(rec, r)
		body := typeFirst.ReplaceAll(dropElements(rec.body.Bytes()), []byte("$1$4$2$3"))
		w.Header().Set("Content-Length", strconv.Itoa(len(body)))
		w.WriteHeader(rec.status)
		_, _ = w.Write(body)
	})
}

// clientUpTo60: "urn:vim25/6.0" and older; without a version (yavijava's first call) vCenter answers in the
// oldest vim25 version
func clientUpTo60(soapAction string) bool {
	version := strings.TrimPrefix(strings.TrimPrefix(strings.Trim(soapAction, "\""), "urn:vim25"), "/")
	if version == "" {
		return true
	}
	major, err := strconv.Atoi(strings.SplitN(version, ".", 2)[0])
	return err == nil && (major < 6 || version == "6.0")
}

// dropElements removes each element (with its content) whose local name, or "parent/name", is in newerThan60.
func dropElements(body []byte) []byte {
	var out bytes.Buffer
	var open []string
	for {
		start := bytes.IndexByte(body, '<')
		if start < 0 {
			out.Write(body)
			return out.Bytes()
		}
		out.Write(body[:start])
		body = body[start:]
		tagEnd := bytes.IndexByte(body, '>')
		if tagEnd < 0 {
			out.Write(body)
			return out.Bytes()
		}
		tag := body[:tagEnd+1]
		name := tagName(tag[1:])
		switch {
		case bytes.HasPrefix(tag, []byte("</")):
			if len(open) > 0 {
				open = open[:len(open)-1]
			}
		case bytes.HasPrefix(tag, []byte("<?")) || bytes.HasPrefix(tag, []byte("<!")):
		default:
			parent := ""
			if len(open) > 0 {
				parent = open[len(open)-1]
			}
			if newerThan60[localName(name)] || newerThan60[parent+"/"+localName(name)] {
				body = body[elementLength(body, name):]
				continue
			}
			if !bytes.HasSuffix(tag, []byte("/>")) {
				open = append(open, localName(name))
			}
		}
		out.Write(tag)
		body = body[tagEnd+1:]
	}
}

func tagName(b []byte) string {
	end := bytes.IndexAny(b, " \t\r\n/>")
	if end < 0 {
		return ""
	}
	return string(b[:end])
}

func localName(name string) string {
	return name[strings.LastIndexByte(name, ':')+1:]
}

// elementLength of the element that starts body, nested elements of the same name included
func elementLength(body []byte, name string) int {
	depth := 0
	for i := 0; i < len(body); {
		next := bytes.IndexByte(body[i:], '<')
		if next < 0 {
			return len(body)
		}
		i += next
		tagEnd := bytes.IndexByte(body[i:], '>')
		if tagEnd < 0 {
			return len(body)
		}
		tag := body[i : i+tagEnd+1]
		i += tagEnd + 1
		switch {
		case tagName(tag[1:]) == name && !bytes.HasSuffix(tag, []byte("/>")):
			depth++
		case tagName(tag[1:]) == name:
			if depth == 0 {
				return i
			}
		case string(tag) == "</"+name+">":
			depth--
			if depth == 0 {
				return i
			}
		}
	}
	return len(body)
}
