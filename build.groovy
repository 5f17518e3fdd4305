// Runs in Maven's validate phase (pom.xml): puts the AARs' and jars' classes where kotlinc, javac and
// surefire see them, then compiles the resources with Debian's aapt and checks R.java's ids against them.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def system = container.lookup(RepositorySystem)
def target = new File(project.build.directory)
def base = project.basedir

def resolve = { String coords ->
    def (g, a, v) = coords.split(':')
    def failure = null
    for (type in ['aar', 'jar']) {
        try {
            def request = new ArtifactRequest(new DefaultArtifact("$g:$a:$type:$v"), project.remoteProjectRepositories, null)
            return system.resolveArtifact(session.repositorySession, request).artifact.file
        } catch (e) {
            failure = e
        }
    }
    throw failure
}

def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = []
def unpack = { String list, File classes ->
    list.trim().split(/\s+/).each { coords ->
        def file = resolve(coords)
        if (file.name.endsWith('.jar')) {
            unzip(file, classes)
            return
        }
        def dir = new File(target, "aars/${file.name - '.aar'}")
        unzip(file, dir)
        unzip(new File(dir, 'classes.jar'), classes)
        new File(dir, 'libs').listFiles()?.each { unzip(it, classes) }
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.length() > 0) {
            packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
            def res = new File(dir, 'res')
            if (res.exists()) {
                // aapt 1 knows neither <id name=".."/> nor android:lStar (newer than its framework-res)
                res.eachFileRecurse { f ->
                    if (f.name.endsWith('.xml')) {
                        f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                            .replace('android:lStar', 'android_lStar')
                    }
                }
                resDirs << res
            }
        }
    }
}
unpack(project.properties['piep.libs'], new File(project.build.outputDirectory))
unpack(project.properties['piep.testLibs'], new File(project.build.testOutputDirectory))

def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'piep.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
resDirs.each { command += ['-S', it.path] }
command += ['-I', '/usr/share/android-framework-res/framework-res.apk', '--extra-packages', packages.unique().join(':'),
            '-J', gen.path, '-F', apk.path]
gen.mkdirs()
def aapt = command.execute()
def output = new StringBuffer()
aapt.waitForProcessOutput(output, output)
if (aapt.exitValue() != 0) fail("aapt failed:\n$output")

// The hand-written R.java is the app's R: its ids must be the ones aapt gave (public.xml pins them).
def ids = { String text ->
    def found = [:]
    def type = null
    text.eachLine { line ->
        def c = line =~ /class (\w+)/
        if (c) type = c[0][1]
        def f = line =~ /int (\w+)\s*=\s*(0x[0-9a-f]+)/
        if (f) found["$type.${f[0][1]}"] = f[0][2]
    }
    found
}
def generatedR = new File(gen, 'eu/cyrilor/piep/R.java')
def generated = ids(generatedR.text)
ids(new File(base, 'src/main/java/eu/cyrilor/piep/R.java').text).each { name, id ->
    if (generated[name] != id) fail("R.java: $name is $id, aapt made ${generated[name]}")
}
generatedR.delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot("$base/stubs")

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\nandroid_resource_apk=${apk.path}\n"
