#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin at generate-sources):
# unzips the copied AARs' and jars' classes into target/classes, rewrites what Debian's aapt v1
# can't read in the libraries' resources (on copies), runs aapt for the app's R (also generated as
# res.R, sdk.R and com.camera.in.mycamera.R) and the resources file, writes each library's R from
# its R.txt with the app's final ids, and the config that tells Robolectric where these are.
set -euo pipefail
FRAMEWORK=$1
cd "$(dirname "$0")/.."
T=target
LIBS=$T/libs
WORK=$T/aar
GEN=$T/generated-sources/r
mkdir -p $T/classes $WORK $GEN $T/r $T/test-classes/com/android/tools
X=(-x 'META-INF/versions/*' 'module-info.class')

stamp=$T/classes/.libs-unzipped
if [ ! -f $stamp ] || [ -n "$(find $LIBS -newer $stamp -print -quit)" ]; then
  rm -rf $WORK; mkdir -p $WORK
  for f in $LIBS/*.jar; do unzip -qqo "$f" -d $T/classes "${X[@]}"; done
  for f in $LIBS/*.aar; do
    d=$WORK/$(basename "$f" .aar)
    mkdir -p $d; unzip -qqo "$f" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes "${X[@]}"; done
    [ -d $d/res ] || continue
    # aapt v1 (API 29) can't read these: -v30+ folders, android:lStar, <macro>, <id name>, % dimens,
    # format on android: attrs in styleables, forward @id references in layouts.
    find $d/res -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    find $d/res -path '*/values*' -name '*.xml' -exec cat {} + |
      perl -0ne 'while(/<macro name="([^"]*)">([^<]*)<\/macro>/g){print "$1\t$2\n"}' > $d/macros.tsv
    find $d/res -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      BEGIN{local $/="\n";open(M,"'$d'/macros.tsv");while(<M>){chomp;my($k,$v)=split/\t/;$m{$k}=$v}}
      s/\s*<macro name="[^"]*">[^<]*<\/macro>//g; for my $i (1..3){s/\@macro\/([\w.]+)/$m{$1}/g}
      s/name="android:lStar"/name="android_lStar"/g; s/\s+android:lStar="[^"]*"//g;
      s/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
      s/<dimen name=("[^"]*")>([^<]*%)<\/dimen>/<item type="dimen" name=$1>$2<\/item>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;'
    find $d/res -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
  done
  touch $stamp
fi

resdirs=()
for d in $WORK/*/; do [ -d $d/res ] && resdirs+=(-S $d/res); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" --extra-packages res:sdk:com.camera.in.mycamera -J $GEN --output-text-symbols $T/r \
  -F $T/app.ap_ "${assets[@]}"

# Each library's R: the symbols of its R.txt, with the app's final ids.
for d in $WORK/*/; do
  [ -s $d/R.txt ] || continue
  pkg=$(perl -ne 'if(/package="([^"]+)"/){print $1;exit}' $d/AndroidManifest.xml)
  [ -n "$pkg" ] && echo "$pkg $d/R.txt"
done | perl -e '
  open(A,"'$T'/r/R.txt"); while(<A>){chomp; my($jt,$t,$n)=split / /; $app{"$t $n"}=$_}
  while(<STDIN>){chomp; my($p,$f)=split / /; open(F,$f); while(<F>){chomp; my($jt,$t,$n)=split / /; $lib{$p}{"$t $n"}=1 if exists $app{"$t $n"}}}
  for my $p (keys %lib){ next if $p eq "com.ruby.rummy";
    (my $dir=$p)=~s/\./\//g; system("mkdir","-p","'$GEN'/$dir"); my %by;
    for my $k (keys %{$lib{$p}}){ my($jt,$t,$n,$v)=split / /,$app{$k},4; push @{$by{$t}}, "public static final $jt $n = $v;" }
    open(O,">'$GEN'/$dir/R.java"); print O "package $p;\npublic final class R {\n";
    for my $t (sort keys %by){ print O "public static final class $t {\n", join("\n",sort @{$by{$t}}), "\n}\n" } print O "}\n"; close O }'

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ruby.rummy\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
